/*
 * Builds a fixed list of four labelled options, each pairing a localized label from string
 * resources with an id from 1 to 4.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.content.Context;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * @Clase modelo para gestionar opciones de Mesa de Servicios.
 */
public class MesaServiciosModel {

    /**
     * Defaults are an empty label and id 0 until getOptions sets them.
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
     * Creates a new list on each call, ordered consulta, servicioF, servicios_escolares,
     * servicioTI, so each id equals its list index plus one. Labels follow the Context's current
     * locale.
     */
    public static ArrayList<MesaServiciosModel> getOptions(Context context){
        ArrayList<MesaServiciosModel> options = new ArrayList<MesaServiciosModel>();

        MesaServiciosModel op = new MesaServiciosModel();
        op.setTextLabel(context.getString(R.string.consulta));
        op.setId(1);
        options.add(op);

        op = new MesaServiciosModel();
        op.setTextLabel(context.getString(R.string.servicioF));
        op.setId(2);
        options.add(op);

        op = new MesaServiciosModel();
        op.setTextLabel(context.getString(R.string.servicios_escolares));
        op.setId(3);
        options.add(op);

        op = new MesaServiciosModel();
        op.setTextLabel(context.getString(R.string.servicioTI));
        op.setId(4);
        options.add(op);

        return options;
    }

}
