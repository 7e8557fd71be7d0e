/*
 * Holds the signed-in user's profile data, set once through the constructor; only remedy can
 * change afterwards.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

public class LoginModel {
    /**
     * Stores the name passed to the constructor; getNombre returns it.
     */
    private String MiDato;
    private String MiInstitucion;
    private String MiCampus;
    private String descr_campus;
    private String carrera_mostrar;
    private String numero_emplid;
    private String key_data;
    private String mail;
    private boolean remedy;
    private String urlfoto;

    /**
     * Arguments are stored in the order given, with no checks, so nulls are kept. HomeModel and
     * MenuModel call equals on getMiInstitucion, so the institution must be non-null.
     */
    public LoginModel(String nombre, String miInstitucion, String miCampus, String descr_campus, String carrera_mostrar, String numero_emplid, String key_data, String mail, boolean remedy, String urlfoto) {
        MiDato = nombre;
        MiInstitucion = miInstitucion;
        MiCampus = miCampus;
        this.descr_campus = descr_campus;
        this.carrera_mostrar = carrera_mostrar;
        this.numero_emplid = numero_emplid;
        this.key_data = key_data;
        this.mail = mail;
        this.remedy = remedy;
        this.urlfoto = urlfoto;
    }

    public String getNombre() {
        return MiDato;
    }

    public String getMiInstitucion() {
        return MiInstitucion;
    }

    public String getMiCampus() {
        return MiCampus;
    }

    public String getDescr_campus() {
        return descr_campus;
    }

    public String getCarrera_mostrar() {
        return carrera_mostrar;
    }

    public String getNumero_emplid() {
        return numero_emplid;
    }

    public String getMail() {
        return mail;
    }

    /**
     * The only mutable field; setRemedy changes it on this instance only.
     */
    public boolean isRemedy() {
        return remedy;
    }

    public void setRemedy(boolean remedy) {
        this.remedy = remedy;
    }

    public String getUrlfoto() {
        return urlfoto;
    }
}
