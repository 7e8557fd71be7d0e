package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.control;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels, and percentages of it.
 */
public class ScreenView {

    private static ScreenView instance;
    private final DisplayMetrics metrics;

    private ScreenView(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public static synchronized ScreenView getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenView(context);
        }
        return instance;
    }

    public int getX() {
        return metrics.widthPixels;
    }

    public int getY() {
        return metrics.heightPixels;
    }

    /**
     * Rule of three on the width: the given percentage of it, in pixels.
     */
    public int threeRuleX(int percent) {
        return getX() * percent / 100;
    }
}
