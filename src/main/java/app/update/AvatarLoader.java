/*
 * Turns a caller photo URL from an incoming-call payload into an absolute https URL and delivers a
 * bitmap to a callback. A hit in the 16-entry in-memory cache is posted to the main thread. A miss
 * runs a TaskRunner on a two-thread pool. circleCrop scales an image to fill a 128-pixel square
 * and paints it as a circle. The cache, handler and pool are static and shared by every call.
 */
package app.update;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.worker.TaskRunner;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads caller avatars for the incoming-call UI and crops them to a circle. */
public abstract class AvatarLoader {
    private static final int AVATAR_SIZE = 128;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * sizeOf is not overridden, so the limit of 16 counts entries, not bytes.
     */
    public static final LruCache<String, Bitmap> cache = new LruCache<>(16);

    /**
     * Resolves photoUrl to an https URL and delivers the bitmap to target, either
     * from the cache on the main thread or through a background task.
     */
    public static void loadAvatar(String photoUrl, Function1 target) {
        // null becomes an empty string and surrounding whitespace is removed, so "  null " is
        // rejected below just like a missing value.
        String url = photoUrl == null ? "" : StringsKt.trim((CharSequence) photoUrl).toString();
        if (url.isEmpty() || url.equals("null")) {
            Log.d("IncomingCallAvatar", "No caller photo URL in incoming payload");
            return;
        }
        // Relative forms are made absolute: "//host/a.png" gains "https:", a "/wp-content/..."
        // path goes to one host, and any other path starting with "/" goes to another.
        if (url.startsWith("//")) {
            url = "https:" + url;
        } else if (url.startsWith("/wp-content/")) {
            url = "https://site.example" + url;
        } else if (url.startsWith("/")) {
            url = "https://admin.site.example" + url;
        }
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (Exception ex) {
            // A malformed URL ends the call silently, and target is never invoked.
            return;
        }
        // Only https is accepted; an http URL is dropped without invoking the callback.
        if (!Intrinsics.areEqual(parsed.getProtocol(), "https")) return;

        // The cache key is the normalized URL string, not the raw input.
        Bitmap cached = cache.get(url);
        if (cached != null) {
            // Posting through mainHandler runs the callback on the main thread even for a cache
            // hit.
            BitmapDelivery delivery = new BitmapDelivery(target, cached, 0);
            mainHandler.post(delivery);
            return;
        }

        TaskRunner task = new TaskRunner(parsed, url, target, 28);
        executor.execute(task);
    }

    public static Bitmap circleCrop(Bitmap src) {
        Bitmap output = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(output, "createBitmap(...)");
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The shorter side is scaled to 128 and the result centred: a 256x512 source gets scale
        // 0.5, becomes 128x256 and is shifted by (0, -64), so only its middle square is drawn.
        float scale = (float) AVATAR_SIZE / Math.min(src.getWidth(), src.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(
            (AVATAR_SIZE - src.getWidth() * scale) / 2f,
            (AVATAR_SIZE - src.getHeight() * scale) / 2f
        );
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Canvas canvas = new Canvas(output);
        float r = AVATAR_SIZE / 2f;
        // A circle of radius 64 centred at (64,64) leaves the corners transparent in the ARGB_8888
        // output.
        canvas.drawCircle(r, r, r, paint);
        return output;
    }
}
