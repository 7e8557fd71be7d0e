/*
 * Supplies the two wifi choices, register and view registration, as label and id pairs read from
 * string resources.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.content.Context;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

public class CalbevanWifiModel {
    public String textLabel = "";
    public int id = 0;

    public String getTextLabel() {
        return textLabel;
    }

    public void setTextLabel(String textLabel) {
        this.textLabel = textLabel;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    /**
     * Returns a new list on each call, with ids 1 and 2 in display order. The labels come from the
     * same resources MenuModel uses for its wifi sub-entries.
     */
    public static ArrayList<CalbevanWifiModel> getOptions(Context caller) {
        ArrayList<CalbevanWifiModel> wifiLayoutList = new ArrayList<>();

        CalbevanWifiModel home1 = new CalbevanWifiModel();
        home1.setTextLabel(caller.getString(R.string.registrarme_wifi));
        home1.setId(1);
        wifiLayoutList.add(home1);

        CalbevanWifiModel home2 = new CalbevanWifiModel();
        home2.setTextLabel(caller.getString(R.string.ver_registro));
        home2.setId(2);
        wifiLayoutList.add(home2);

        return wifiLayoutList;
    }

}
