package app.update;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function1;

/** Hands a bitmap to a callback. */
public final class BitmapDelivery implements Runnable {

    public final int mode;
    public final Function1 target;
    public final Bitmap bitmap;

    public BitmapDelivery(Function1 target, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Both modes pass the bitmap to target.invoke on whatever thread runs this.
        if(mode==0){
            target.invoke(bitmap);
        }
        else{
            target.invoke(bitmap);
        }
    }
}
