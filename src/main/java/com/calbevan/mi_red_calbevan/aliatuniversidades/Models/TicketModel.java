/*
 * Holds one ticket's number, service, status and date as strings. The constructor sets all four,
 * and nothing in the class changes them afterwards; the getters only read them, with no parsing or
 * checks.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

/**
 * One service-desk ticket as listed by ConsultaController.
 */
public class TicketModel {
    private String noTicket;
    private String servicio;
    private String estado;
    private String fecha;

    public TicketModel(String noTicket, String servicio, String estado, String fecha) {
        this.noTicket = noTicket;
        this.servicio = servicio;
        this.estado = estado;
        this.fecha = fecha;
    }

    public String getNoTicket() {
        return noTicket;
    }

    public String getServicio() {
        return servicio;
    }

    public String getEstado() {
        return estado;
    }

    public String getFecha() {
        return fecha;
    }
}
