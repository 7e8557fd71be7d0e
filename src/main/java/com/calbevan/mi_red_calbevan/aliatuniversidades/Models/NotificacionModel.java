/*
 * Holds one notification's title, description, id and boolean state. It also provides a fixed list
 * of two notifications built from literal text.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Models;

import java.util.ArrayList;

public class NotificacionModel {
    public String title;
    public String description;
    public int id;
    /**
     * Read through isActive rather than a getState method; setState writes it.
     */
    public boolean state;

    /**
     * Leaves all fields at their defaults: null text, id 0, state false.
     */
    public NotificacionModel(){

    }

    /**
     * Stores the arguments as given.
     */
    public NotificacionModel(String title, String description, int id, boolean state) {
        this.title = title;
        this.description = description;
        this.id = id;
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isActive() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    /**
     * Returns a new list on each call and needs no Context. The two entries carry ids 1 and 3,
     * both with state true, so the ids do not match list positions.
     */
    public static ArrayList<NotificacionModel> getOptions (){
        ArrayList<NotificacionModel> notificaciones = new ArrayList<NotificacionModel>();

        notificaciones.add(new NotificacionModel("Notificacion de prueba", "Este es el ejemplo MOCK de prueba de notificaciones", 1,true));
        notificaciones.add(new NotificacionModel("Notificacion de prueba 2", "Lorem ipsum dolor sit amet consectetur adipiscing elit, nec eget faucibus magna hac eleifend, tellus lobortis senectus commodo dictumst cum. Pellentesque est at cum porttitor etiam nisi vitae leo conubia mus erat scelerisque, id lectus sem porta laoreet euismod elementum quisque fusce platea suscipit, netus ornare egestas tortor phasellus dictum molestie eleifend morbi lacus malesuada. Commodo volutpat phasellus nascetur euismod aenean luctus fusce, potenti tempus quam rhoncus in montes nisl, aptent felis id parturient inceptos habitant.", 3,true));

        return notificaciones;
    }
}
