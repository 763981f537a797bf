package com.prinodor.template.widget.photo;

import android.view.View;

/**
 * Posts work roughly one 60 fps frame later.
 */
public class Compat {
    /**
     * Integer division gives 16 ms, not 16.67.
     */
    private static final int SIXTY_FPS_INTERVAL = 1000 / 60;

    public static void postOnAnimation(View view, Runnable runnable) {
        view.postDelayed(runnable, SIXTY_FPS_INTERVAL);
    }
}
