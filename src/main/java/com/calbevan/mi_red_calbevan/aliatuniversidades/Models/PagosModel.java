/*
 * Builds a fixed list of five labelled options, each pairing a localized label from string
 * resources with an id from 1 to 5.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.content.Context;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * @Clase modelo para gestionar opciones de Pagos.
 */
public class PagosModel {

    /**
     * Defaults are an empty label and id 0 until set.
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
     * Creates a new list on each call, ordered pago_linea, ficha_referencia, estado_cuenta,
     * factura, fechas_pago, so each id is its index plus one. Context.getString returns the label
     * for the current locale.
     */
    public static ArrayList<PagosModel> getOptions(Context context){
        ArrayList<PagosModel> options = new ArrayList<PagosModel>();

        PagosModel op = new PagosModel();
        op.setTextLabel(context.getString(R.string.pago_linea));
        op.setId(1);
        options.add(op);

        op = new PagosModel();
        op.setTextLabel(context.getString(R.string.ficha_referencia));
        op.setId(2);
        options.add(op);

        op = new PagosModel();
        op.setTextLabel(context.getString(R.string.estado_cuenta));
        op.setId(3);
        options.add(op);

        op = new PagosModel();
        op.setTextLabel(context.getString(R.string.factura));
        op.setId(4);
        options.add(op);

        op = new PagosModel();
        op.setTextLabel(context.getString(R.string.fechas_pago));
        op.setId(5);
        options.add(op);

        return options;
    }

}
