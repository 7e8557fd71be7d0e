/*
 * Turns a server JSON response into a list of Notification objects plus a counter. The response
 * holds one JSON object per field, and all of them share the same notification keys. The names of
 * the id object drive the walk, and every other field object is read with the current key. Entries
 * whose title is empty or missing are dropped. The counter is copied from the response, not
 * counted from the list.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Notifications;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {

    private ArrayList<Notification> notificationList;
    private int noNotifications;

    public Notifications(ArrayList<Notification> notificationList, int noNotifications) {
        this.notificationList = notificationList;
        this.noNotifications = noNotifications;
    }

    public Notifications(){

    }

    /**
     * Never returns null. A null response, or a JSONException, yields the bare instance built on
     * the first line, whose list is null and counter 0, so callers must check getNotificationList
     * before iterating.
     */
    public static Notifications parseNotifications(JSONObject response) {
        Notifications notifications = new Notifications();
        if (response != null) {
            JSONObject ids = response.optJSONObject("id_notifications");
            JSONObject titulologs = response.optJSONObject("titulo_notifications");
            JSONObject mensajeslogs = response.optJSONObject("mensaje_notifications");
            JSONObject mensajeCortoLogs = response.optJSONObject("mensaje_notifications_corto");
            JSONObject estatuslogs = response.optJSONObject("bandera");
            JSONObject imgURLS = response.optJSONObject("imagen");
            JSONObject imgTitles = response.optJSONObject("imagentitle");
            JSONObject urls = response.optJSONObject("link");
            // Gives 0 when contadordeN is absent or not numeric. It can differ from the list size,
            // because entries with an empty title are skipped below.
            int nuhmberOfNotifications = response.optInt("contadordeN");

            try{
                // An absent or empty ids object has no names: no notifications.
                JSONArray keys= ids != null ? ids.names() : null;
                ArrayList<Notification> notificationArrayList = new ArrayList<>();
                for (int i=0; keys != null && i<keys.length(); i++){
                    String key = keys.getString(i);
                    // optString returns "" for a missing key, so an entry is kept only when its
                    // title has text.
                    if (!titulologs.optString(key).equals("")) {
                        Notification notification = new Notification();
                        notification.setId(ids.optInt(key));
                        notification.setImageURl(imgURLS.optString(key));
                        notification.setImtTitulo(imgTitles.optString(key));
                        notification.setLink(urls.optString(key));
                        notification.setMensaje(mensajeslogs.optString(key));
                        notification.setMensajeCorto(mensajeCortoLogs.optString(key));
                        notification.setTitulo(titulologs.optString(key));

                        // Example: a bandera value of "N" gives status true. Any other string, or
                        // no value for this key, gives false.
                        notification.setStatus(estatuslogs.optString(key).equals("N"));
                        notificationArrayList.add(notification);

                    }
                }
                // The result is replaced only after the loop finishes. An exception part way
                // through therefore returns the bare instance, not the entries built so far.
                notifications = new Notifications(notificationArrayList,nuhmberOfNotifications);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return notifications;
    }

    public ArrayList<Notification> getNotificationList() {
        return notificationList;
    }

    public int getNoNotifications() {
        return noNotifications;
    }

    public void setNoNotifications(int noNotifications){
        this.noNotifications = noNotifications;
    }
}
