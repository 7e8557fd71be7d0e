/*
 * Static helpers for screens: a modal arc-style progress dialog, and date text either for the
 * current moment or for a given date string re-rendered in a pattern. Both date helpers default to
 * the "yyyy-MM-dd" pattern.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import android.content.Context;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class App {

    /**
     * Each call builds a new dialog but does not show it, so the caller must show and later
     * dismiss it. Both cancel flags are false, so neither the back key nor a tap outside closes
     * it; only code can.
     */
    public static SimpleArcDialog getLoader(Context context){
        SimpleArcDialog mDialog = new SimpleArcDialog(context);
        ArcConfiguration config = new ArcConfiguration(context);
        config.setLoaderStyle(SimpleArcLoader.STYLE.COMPLETE_ARC);
        config.setText("Espera por favor..");
        config.setColors(new int[]{R.color.cerulean});
        mDialog.setConfiguration(config);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        return mDialog;
    }

    public static String getCurrentDate(){
        return getCurrentDate("yyyy-MM-dd");
    }

    public static String getCurrentDate(String pattern){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date());
    }

    public static String getCurrentDateByDate(String date){
        return getCurrentDateByDate(date, "yyyy-MM-dd");
    }

    /**
     * The date is parsed with the same pattern it is then formatted with, so the text comes back
     * normalised: under the default pattern, a month written with one digit gains a leading zero.
     */
    public static String getCurrentDateByDate(String date , String pattern){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String current;
        try {
            current = sdf.format(sdf.parse(date));
        }catch (ParseException e){
            e.printStackTrace();
            // On a parse failure the fallback is today's date in "yyyy-MM-dd", not in the pattern
            // the caller asked for.
            current = getCurrentDate();
        }
        return current;
    }

}
