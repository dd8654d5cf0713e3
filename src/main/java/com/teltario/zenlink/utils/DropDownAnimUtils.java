package com.teltario.zenlink.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The "drop into the selection" animation of the pickers: a copy of the checked item's view falls
 * from its place to the bottom of the container and fades out.
 */
public class DropDownAnimUtils {

    public interface onDropDownAnimationListener {
        /** The animated copy v has finished; the listener removes it from the container. */
        void onDropDownAnimationEnd(View v);
    }

    public static void triggerDropDownAnim(Context context, ViewGroup container, View source,
                                           final onDropDownAnimationListener listener) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        source.draw(new Canvas(bitmap));
        final ImageView copy = new ImageView(context);
        copy.setImageBitmap(bitmap);

        int[] from = new int[2];
        int[] origin = new int[2];
        source.getLocationInWindow(from);
        container.getLocationInWindow(origin);
        container.addView(copy, new ViewGroup.LayoutParams(source.getWidth(), source.getHeight()));
        copy.setX(from[0] - origin[0]);
        copy.setY(from[1] - origin[1]);

        copy.animate().y(container.getHeight()).alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDropDownAnimationEnd(copy);
                    }
                });
    }
}
