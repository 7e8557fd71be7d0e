/*
 * Defines the home menu entries and builds their list for the signed-in user; each entry is an
 * icon resource, a label text and a numeric id. MenuModel attaches submenus by list position, so
 * the order built here is part of what callers depend on.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import android.content.Context;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

public class HomeModel {
    /**
     * Drawable resource id; 0 until set.
     */
    public int image = 0;
    public String textLabel = "";
    /**
     * Ids stay fixed per entry, 1 to 10, while list positions shift by institution, so code that
     * must identify an entry should use the id, not the index.
     */
    public int id = 0;

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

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
     * Entries 4 and 5 are left out when the user's institution is "CALBEVAN", so list positions after
     * entry 3 differ between institutions. MenuModel reads positions 0 to 4.
     */
    public static ArrayList<HomeModel> getOptions(Context caller) {
        ArrayList<HomeModel> homeLayoutList = new ArrayList<>();

        HomeModel home1 = new HomeModel();
        home1.setImage(R.drawable.ic_ico_servicios_escolares);
        home1.setTextLabel(caller.getString(R.string.servicios_escolares));
        home1.setId(1);
        homeLayoutList.add(home1);

        HomeModel home2 = new HomeModel();
        home2.setImage(R.drawable.ic_ico_pagos);
        home2.setTextLabel(caller.getString(R.string.pagos));
        home2.setId(2);
        homeLayoutList.add(home2);

        HomeModel home3 = new HomeModel();
        home3.setImage(R.drawable.ic_ico_mi_aula);
        home3.setTextLabel(caller.getString(R.string.mi_aula));
        home3.setId(3);
        homeLayoutList.add(home3);

        // Reads the institution from the stored login on every call and calls equals on it, so it
        // must not be null. For "CALBEVAN" the list holds 8 entries with ids 1, 2, 3, 6, 7, 8, 9
        // and 10; otherwise it holds 10 entries with ids 1 to 10.
        if (!Login.getInstance(caller).getLogin().getMiInstitucion().equals("CALBEVAN")){
            HomeModel home4 = new HomeModel();
            home4.setImage(R.drawable.ic_ico_mesa_servicio);
            home4.setTextLabel(caller.getString(R.string.mesaServicios));
            home4.setId(4);
            homeLayoutList.add(home4);

            HomeModel home5 = new HomeModel();
            home5.setImage(R.drawable.ic_ico_wifi);
            home5.setTextLabel(caller.getString(R.string.wifi_calbevan));
            home5.setId(5);
            homeLayoutList.add(home5);
        }

        // From here an entry's index is its id minus 1, or its id minus 3 for CALBEVAN. Contact,
        // id 6, sits at index 5 or 3.
        HomeModel home6 = new HomeModel();
        home6.setImage(R.drawable.ic_ico_contacto);
        home6.setTextLabel(caller.getString(R.string.contacto));
        home6.setId(6);
        homeLayoutList.add(home6);

        HomeModel home7 = new HomeModel();
        home7.setTextLabel(caller.getString(R.string.empleate));
        home7.setImage(R.drawable.ic_ico_online);
        home7.setId(7);
        homeLayoutList.add(home7);

        HomeModel home8 = new HomeModel();
        home8.setTextLabel(caller.getString(R.string.actividades_campus));
        home8.setImage(R.drawable.ic_ico_campus);
        home8.setId(8);
        homeLayoutList.add(home8);

        HomeModel home9 = new HomeModel();
        home9.setTextLabel(caller.getString(R.string.clima_ulico));
        home9.setImage(R.drawable.ic_mrad_icono_menu_evaluaraula);
        home9.setId(9);
        homeLayoutList.add(home9);

        HomeModel home10 = new HomeModel();
        home10.setTextLabel(caller.getString(R.string.actividades_economicas));
        home10.setImage(R.drawable.medicalcare);
        home10.setId(10);
        homeLayoutList.add(home10);


        return homeLayoutList;
    }

}
