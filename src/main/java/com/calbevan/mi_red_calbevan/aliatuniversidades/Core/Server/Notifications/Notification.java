/*
 * Holds one notification as plain mutable data: an integer id, text for the title, short and full
 * message, image URL, image title and link, and a boolean flag. Values are not checked or derived.
 * They go in through the full constructor or the setters and come back out unchanged through the
 * getters.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Notifications;

public class Notification {


    private int id;
    private String titulo;
    private String mensajeCorto;
    private String mensaje;
    private String imageURl;
    private String imtTitulo;
    private String link;
    /**
     * The parser in Notifications sets this to true only when the flag value for the entry is
     * exactly "N". Any other value, or a missing one, gives false.
     */
    private boolean status;

    public Notification(int id, String titulo, String mensajeCorto, String mensaje, String imageURl, String imtTitulo, String link, boolean status) {
        this.id = id;
        this.titulo = titulo;
        this.mensajeCorto = mensajeCorto;
        this.mensaje = mensaje;
        this.imageURl = imageURl;
        this.imtTitulo = imtTitulo;
        this.link = link;
        this.status = status;
    }


    /**
     * Leaves every String null, id 0 and status false until the setters fill them in.
     * Notifications.parseNotifications builds each entry this way.
     */
    public Notification() {

    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setMensajeCorto(String mensajeCorto) {
        this.mensajeCorto = mensajeCorto;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public void setImageURl(String imageURl) {
        this.imageURl = imageURl;
    }

    public void setImtTitulo(String imtTitulo) {
        this.imtTitulo = imtTitulo;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }



    public int getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getMensajeCorto() {
        return mensajeCorto;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getImageURl() {
        return imageURl;
    }

    public String getImtTitulo() {
        return imtTitulo;
    }

    public String getLink() {
        return link;
    }

    public boolean isStatus() {
        return status;
    }
}
