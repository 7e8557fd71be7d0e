/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * LoginController when tapped. Data messages take their title, text and image address from the
 * data map. For these, the image is fetched through the shared Volley queue, and the notification
 * is posted from the request's callback, with or without the big picture. Messages with only a
 * notification payload go to mostrarNotificacion, which builds and posts its notification at once.
 * Both paths post under id 1100, so a new notification replaces the one still shown, and on
 * Android 8.0+ both create the firebase_channel channel before posting.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FirebaseServices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.LoginController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.MySingleton;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "Noticias::: ";

    /**
     * Title chosen for the latest notification-payload message, after the fallback below;
     * overwritten on each such message.
     */
    public String titulo="";
    public String titulovacio="";
    /**
     * Static, set to the app's package name each time mostrarNotificacion runs, and null until
     * then.
     */
    public static String PACKAGE_NAME;



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);



        String from = remoteMessage.getFrom();

        // A non-empty data map takes precedence, so a message carrying both data and a
        // notification payload is handled only here.
        if (remoteMessage.getData().size()>0){

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ro_gran_blan);


            // A missing key gives null from the map, and that text is then left unset on the
            // notification.
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String url = remoteMessage.getData().get("img_url");
           
            final Intent intent = new Intent(this, LoginController.class);

            // Only this path adds the toNotification extra; the intent built in
            // mostrarNotificacion carries no extras.
            intent.putExtra("toNotification", true);
            // If LoginController is already in the task, the activities above it are cleared
            // instead of a second copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final String channelId = getString(R.string.firebase_channel);
            // With request code 1100 and FLAG_ONE_SHOT, this PendingIntent can be sent only once.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this,1100, intent,PendingIntent.FLAG_ONE_SHOT);
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" +R.raw.sonidomisael);


            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

            notificationBuilder.setContentTitle( title );
            notificationBuilder.setContentText( message );
            notificationBuilder.setContentIntent( pendingIntent );
            notificationBuilder.setSmallIcon(R.drawable.rosetagrande);
            notificationBuilder.setLargeIcon(icon);

            // la notificacion se muestra cuando se descarga la imagen, o sin ella si no se pudo descargar
            ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // The downloaded bitmap becomes the expanded big-picture view, while the large
                    // icon set above stays for the collapsed view.
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(response));

                    final NotificationManager notifyManager;

                      

                    notifyManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

                    // Channels exist only from API 26. Creating one with an id that already exists
                    // does not reset its settings, so repeating this for every message keeps the
                    // first channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        final int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        final NotificationChannel notificationChannel = new NotificationChannel(channelId,getString(R.string.firebase_channel),importance);
                        notifyManager.createNotificationChannel(notificationChannel);

                    }

                    // Same id 1100 as every other post in this service, so this replaces any
                    // notification it already shows.
                    notifyManager.notify(1100, notificationBuilder.build());
                }
            }, 0, 0, null, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Without its image (none named, or its download failed) the notification is
                    // still posted, without the big picture.
                    final NotificationManager notifyManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        notifyManager.createNotificationChannel(new NotificationChannel(channelId,getString(R.string.firebase_channel),NotificationManager.IMPORTANCE_DEFAULT));
                    }
                    notifyManager.notify(1100, notificationBuilder.build());
                }
            });

            // The request runs asynchronously, so onMessageReceived returns before the
            // notification is posted. A maxWidth and maxHeight of 0 keep the image at full size,
            // and it is decoded as RGB_565, with no alpha.
            MySingleton.getmInstance(this).addToRequestQue(imageRequest);
        } else if (remoteMessage.getNotification() != null) {
            String url = remoteMessage.getData().get("img_url");
            titulo= remoteMessage.getNotification().getTitle();
            titulovacio= remoteMessage.getNotification().getTitle();
            // A null or empty title falls back to "Mi Red Calbevan En Ejecución". Otherwise the
            // sender's title is used, and titulo keeps the title that was shown.
            if (remoteMessage.getNotification().getTitle() == null) {
                titulo = "Mi Red Calbevan En Ejecución";
                mostrarNotificacion("Mi Red Calbevan En Ejecución", remoteMessage.getNotification().getBody());}
            else if (remoteMessage.getNotification().getTitle().length() == 0) {
                titulo = "Mi Red Calbevan En Ejecución";
                mostrarNotificacion("Mi Red Calbevan En Ejecución", remoteMessage.getNotification().getBody());
            }else if (titulovacio.length() == 0){
            titulo = "Mi Red Calbevan En Ejecución";
            mostrarNotificacion("Mi Red Calbevan En Ejecución", remoteMessage.getNotification().getBody());
             }else{
                mostrarNotificacion(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            }

        }
    }

    /**
     * Builds and posts a notification with the given title and text straight away, without an
     * image. Tapping it opens LoginController, and auto-cancel then dismisses it.
     */
    private void mostrarNotificacion(String title, String message){
        NotificationManager notificationManager;
        final PendingIntent pendingIntent;

        PACKAGE_NAME = getApplicationContext().getPackageName();

        // aqui se especifica la actividad que se mostrara cuando se toque la notificacion
        Intent intent = new Intent(this, LoginController.class );
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

         // Uses the same request code 1100 and one-shot flag as the data path.
         pendingIntent = PendingIntent.getActivity(this, 1100, intent, PendingIntent.FLAG_ONE_SHOT);

        final String channelId = getString(R.string.firebase_channel);

        // imagen grande de la notificacion
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ro_gran_blan);

        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" +R.raw.sonido);


        // The vibration pattern alternates wait and vibrate durations in milliseconds, starting
        // with a wait: nine 500 ms entries give four 500 ms buzzes over 4.5 s. On Android 8.0+ the
        // channel's own settings govern vibration instead.
        Notification notification = new NotificationCompat.Builder(this, channelId )
                .setSmallIcon(R.drawable.rosetagrande)
                .setColor(getResources().getColor(R.color.brand_color))
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 })
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel notificationChannel = new NotificationChannel(channelId,getString(R.string.firebase_channel),importance);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // Id 1100 is shared with the data path, so whichever message arrived last is the one
        // shown.
        notificationManager.notify(1100, notification);


    }

}
