/*
 * Builds a fixed list of five labelled options, each a localized string resource paired with an id
 * from 1 to 5.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.content.Context;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * @Clase modelo para gestionar opciones de Servicios Escolares.
 */
public class ServiciosEscolaresModel {

    /**
     * The public fields start as an empty label and id 0; getOptions sets both through the
     * setters.
     */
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
     * Each call builds a new list in the order calificaciones, historial, horario, mi_credencial,
     * sol_fisica. Ids run from 1 to 5, so an id equals its index plus one; e.g. horario sits at
     * index 2 with id 3.
     */
    public static ArrayList<ServiciosEscolaresModel> getOptions(Context context){
        ArrayList<ServiciosEscolaresModel> options = new ArrayList<ServiciosEscolaresModel>();

        ServiciosEscolaresModel op = new ServiciosEscolaresModel();
        op.setTextLabel(context.getString(R.string.calificaciones));
        op.setId(1);
        options.add(op);

        op = new ServiciosEscolaresModel();
        op.setTextLabel(context.getString(R.string.historial));
        op.setId(2);
        options.add(op);

        op = new ServiciosEscolaresModel();
        op.setTextLabel(context.getString(R.string.horario));
        op.setId(3);
        options.add(op);

        op = new ServiciosEscolaresModel();
        op.setTextLabel(context.getString(R.string.mi_credencial));
        op.setId(4);
        options.add(op);

        op = new ServiciosEscolaresModel();
        op.setTextLabel(context.getString(R.string.sol_fisica));
        op.setId(5);
        options.add(op);

        return options;
    }

}
