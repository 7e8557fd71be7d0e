/*
 * Builds the service desk's expandable list as one group, id 9 and labelled from the
 * inicia_solicitud resource, whose children are three service request labels.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.content.Context;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MesaServiciosExpandableModel {

    /**
     * Returns a new map with a single entry on each call. Its children match the last three labels
     * MenuModel lists under service desk.
     */
    public static LinkedHashMap<MesaServiciosModel, List<String>> getData(Context referenceContext) {

        LinkedHashMap<MesaServiciosModel, List<String>> expandableListDetail = new LinkedHashMap<MesaServiciosModel, List<String>>();



        List<String> inicia_tramite = new ArrayList<String>();
        inicia_tramite.add(referenceContext.getString(R.string.servicioF));
        inicia_tramite.add(referenceContext.getString(R.string.servicioES));
        inicia_tramite.add(referenceContext.getString(R.string.servicioTI));

        MesaServiciosModel itemmesa = new MesaServiciosModel();
        itemmesa.setId(9);
        itemmesa.setTextLabel(referenceContext.getString(R.string.inicia_solicitud));

        expandableListDetail.put(itemmesa, inicia_tramite);


        return expandableListDetail;
    }

}
