package app.update;

import android.graphics.Bitmap;

import F6.l_2;

/** Hands a bitmap to a callback. */
public final class BitmapDelivery implements Runnable {

    public final int mode;
    public final l_2 target;
    public final Bitmap bitmap;

    public BitmapDelivery(l_2 target, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Both modes pass the bitmap to target.a on whatever thread runs this.
        if(mode==0){
            target.a(bitmap);
        }
        else{
            target.a(bitmap);
        }
    }
}
