/*
 * Builds a list of up to three labelled menu options. Whether the middle entry appears depends on
 * a value read through Login.getInstance(context).
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.content.Context;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * @Clase modelo para gestionar opciones de Mi Aula.
 */
public class MiAulaModel {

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
     * Ids stay 1 and 3 whether or not option 2 is added, so they are not list positions. Without
     * option 2, id 3 sits at index 1.
     */
    public static ArrayList<MiAulaModel> getOptions(Context context){
        ArrayList<MiAulaModel> options = new ArrayList<MiAulaModel>();

        MiAulaModel op = new MiAulaModel();
        op.setTextLabel(context.getString(R.string.brightspace));
        op.setId(1);
        options.add(op);

        // The exact, case-sensitive value "CALBEVAN" is the only one that adds option id 2.
        if(Login.getInstance(context).getLogin().getMiInstitucion().equals("CALBEVAN")) {
            op = new MiAulaModel();
            op.setTextLabel(context.getString(R.string.test_vocacional));
            op.setId(2);
            options.add(op);
        }

        // Added last on every path, after the conditional entry.
        op = new MiAulaModel();
        op.setTextLabel(context.getString(R.string.justificaciones_asistencia));
        op.setId(3);
        options.add(op);
        return options;
    }

}
