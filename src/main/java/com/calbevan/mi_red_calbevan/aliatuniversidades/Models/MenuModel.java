/*
 * Builds the drawer menu as an ordered map from home entries to their sub-entry labels. Keys are
 * taken from HomeModel.getOptions by list position, and values are label lists read from string
 * resources. A LinkedHashMap keeps the groups in insertion order: academic profile, payments and
 * classroom, then service desk and wifi when present.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.content.Context;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MenuModel {

    /**
     * Only positions 0 to 4 are put, so the entries with ids 6 to 10 get no group. HomeModel does
     * not override equals or hashCode, so keys compare by identity, and a lookup works only with
     * the instances held in this map.
     */
    public static LinkedHashMap<HomeModel, List<String>> getData(Context referenceContext) {

        LinkedHashMap<HomeModel, List<String>> expandableListDetail = new LinkedHashMap<HomeModel, List<String>>();

        List<String> perfilAcademico = new ArrayList<String>();
        perfilAcademico.add(referenceContext.getString(R.string.calificaciones));
        perfilAcademico.add(referenceContext.getString(R.string.historial));
        perfilAcademico.add(referenceContext.getString(R.string.horario));
        perfilAcademico.add(referenceContext.getString(R.string.mi_credencial));
        perfilAcademico.add(referenceContext.getString(R.string.sol_fisica));

        List<String> perfilPagos = new ArrayList<String>();
        perfilPagos.add(referenceContext.getString(R.string.pago_linea));
        perfilPagos.add(referenceContext.getString(R.string.ficha_referencia));
        perfilPagos.add(referenceContext.getString(R.string.estado_cuenta));
        perfilPagos.add(referenceContext.getString(R.string.factura));
        perfilPagos.add(referenceContext.getString(R.string.fechas_pago));

        List<String> perfilAula = new ArrayList<String>();
        // The classroom group holds three labels for CALBEVAN and two otherwise: brightspace and
        // attendance justifications.
        perfilAula.add(referenceContext.getString(R.string.brightspace));
        // The vocational test entry is shown only for "CALBEVAN", the opposite of the rule for
        // service desk and wifi.
        if (Login.getInstance(referenceContext).getLogin().getMiInstitucion().equals("CALBEVAN")){
            perfilAula.add(referenceContext.getString(R.string.test_vocacional));
        }
        perfilAula.add(referenceContext.getString(R.string.justificaciones_asistencia));

        // The last three labels match the children MesaServiciosExpandableModel builds, and the
        // consulta label is added first.
        List<String> perfilMesaServicios = new ArrayList<String>();
        perfilMesaServicios.add(referenceContext.getString(R.string.consulta));
        perfilMesaServicios.add(referenceContext.getString(R.string.servicioF));
        perfilMesaServicios.add(referenceContext.getString(R.string.servicioES));
        perfilMesaServicios.add(referenceContext.getString(R.string.servicioTI));

        List<String> perfilWifi = new ArrayList<>();
        perfilWifi.add(referenceContext.getString(R.string.registrarme_wifi));
        perfilWifi.add(referenceContext.getString(R.string.ver_registro));

        // A fresh list on each call, so the map keys are new HomeModel instances every time.
        ArrayList<HomeModel> menuOptionList = HomeModel.getOptions(referenceContext);

        HomeModel miPerfil = new HomeModel();
        miPerfil.setId(0);
        miPerfil.setImage(R.drawable.roseta);
        miPerfil.setTextLabel(referenceContext.getString(R.string.mi_perfil));

        expandableListDetail.put(menuOptionList.get(0), perfilAcademico);
        expandableListDetail.put(menuOptionList.get(1), perfilPagos);
        expandableListDetail.put(menuOptionList.get(2), perfilAula);

        // Positions 3 and 4 are service desk and wifi only under the same "CALBEVAN" condition used
        // in HomeModel.getOptions. Both conditions must change together or the keys will point to
        // the wrong entries.
        if (!Login.getInstance(referenceContext).getLogin().getMiInstitucion().equals("CALBEVAN")){
            expandableListDetail.put(menuOptionList.get(3), perfilMesaServicios);
            expandableListDetail.put(menuOptionList.get(4), perfilWifi);
        }

        return expandableListDetail;
    }

}
