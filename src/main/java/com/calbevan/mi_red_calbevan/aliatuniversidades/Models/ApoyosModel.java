/*
 * Builds the fixed list of two support options, each a label and an id.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.content.Context;

import java.util.ArrayList;

public class ApoyosModel {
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
     * Returns a new list with ids 1 and 2 in display order. The labels are literal text rather
     * than resources, and the context argument is not read.
     */
    public static ArrayList<ApoyosModel> getOptions(Context caller) {
        ArrayList<ApoyosModel> serviciosLayoutList = new ArrayList<>();

        ApoyosModel home1 = new ApoyosModel();
        home1.setTextLabel("Apoyos econ\u00f3micos");
        home1.setId(1);
        serviciosLayoutList.add(home1);

        ApoyosModel home2 = new ApoyosModel();
        home2.setTextLabel("Becas y descuentos");
        home2.setId(2);
        serviciosLayoutList.add(home2);

        return serviciosLayoutList;
    }

}
