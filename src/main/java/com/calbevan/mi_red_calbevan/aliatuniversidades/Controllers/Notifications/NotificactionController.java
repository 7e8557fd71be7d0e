/*
 * Shows one notification in a fragment. The title and message are set at once, and an optional
 * image is loaded with Picasso. The notification's link opens in an outside app, from the image
 * or, if the image fails, from a text view. A loader dialog covers the screen until the image
 * settles, or is cancelled at once when there is no image. While the notification is still unread,
 * the fragment resolves data5 and starts a Dynamics run with itself as listener. onReady then
 * posts an encoded request carrying the notification id, and the unread flag is cleared so this
 * instance does not post again.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Notifications;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Notifications.Notification;
import com.calbevan.mi_red_calbevan.aliatuniversidades.BuildConfig;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.leo.simplearcloader.SimpleArcDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class NotificactionController extends Fragment implements DynamicsListener {


    /**
     * The notification being shown; its status flag is true while unread and is set false once the
     * read request has been started.
     */
    private Notification option;
    private TextView titulo,mensaje, detalles;
    private ImageView imagen;
    private ImageView backButton;
    /**
     * Filled in onCreateView before Dynamics runs, then encoded into the request in onReady.
     */
    private String data5="";
    /**
     * Shown in onCreateView and cancelled from initNotification along whichever image path is
     * taken.
     */
    private SimpleArcDialog loader = null;



    /**
     * The notification must not be null, because onCreateView, initNotification and onReady read
     * from it directly.
     */
    public NotificactionController(Notification option) {
        this.option = option;
    }

    /**
     * Used when the system recreates the fragment; the notification passed in is not kept, so an
     * empty one, already read, is shown.
     */
    public NotificactionController() {
        this(new Notification(0, "", "", "", "", "", "", false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notificaction_controller, container, false);

        // The loader is shown before initNotification, so the Picasso callbacks and the no-image
        // branch that cancel it find it already set.
        loader = App.getLoader(getActivity());
        loader.show();
        titulo = view.findViewById(R.id.txtTitulo);
        mensaje = view.findViewById(R.id.txtMensaje);
        backButton = view.findViewById(R.id.backButton);
        imagen = view.findViewById(R.id.image);
        detalles = view.findViewById(R.id.txtLink);
        initNotification();


        // Only an unread notification triggers the read request.
        if(option.isStatus()){
            data5 = Wherebouts.getData5(getContext(),getActivity());
            // If the first lookup yields an empty string, a second lookup from the stored values
            // is tried; the run is started in both branches, even if data5 is still empty.
            if (data5.equals("")) {
                String[] localization= Wherebouts.getStringData5(getContext());
                data5 = Wherebouts.getData5(getContext(),localization);

                Dynamics dynamics = new Dynamics();
                dynamics.listener = this;
                dynamics.run();

            }else {
                Dynamics dynamics = new Dynamics();
                dynamics.listener = this;
                dynamics.run();
            }
            // Cleared right after the run starts, so recreating this view from the same fragment
            // does not post again.
            option.setStatus(false);
        }



        return view;
    }


    private void initNotification(){


        titulo.setText(option.getTitulo());
        mensaje.setText(option.getMensaje());



       // With an image URL the loader waits for Picasso; without one it is cancelled at once.
       if(!option.getImageURl().equals("")){


           Picasso.get().load(option.getImageURl()).into(imagen, new Callback() {
               @Override
               public void onSuccess() {
                   loader.cancel();

                   // The image becomes clickable only after it loads, and a click with an empty
                   // link does nothing.
                   imagen.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           if(!option.getLink().equals("")){
                               Uri webpage = Uri.parse(option.getLink());
                               Intent i = new Intent(Intent.ACTION_VIEW,webpage);
                               startActivity(i);
                           }
                       }
                   });

               }
               @Override
               public void onError(Exception e) {
                   loader.cancel();
                   // When the image fails, the link moves to the detalles text view, which is
                   // shown only if there is a link, and the broken image is removed from the
                   // layout.
                   detalles.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           if(!option.getLink().equals("")){
                               Uri webpage = Uri.parse(option.getLink());
                               Intent i = new Intent(Intent.ACTION_VIEW,webpage);
                               startActivity(i);
                           }
                       }
                   });
                   if(!option.getLink().equals("")) detalles.setVisibility(View.VISIBLE);
                   imagen.setVisibility(View.GONE);
               }
           });

       }else{
           loader.cancel();
       }


       backButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Returns to the previous entry on the fragment back stack.
               getFragmentManager().popBackStack();
           }
       });

    }

    /**
     * Receives the token from the Dynamics run. Every field is encoded with it before execute, so
     * if any encode throws, no request is sent and only the stack trace is printed.
     */
    @Override
    public void onReady(String token) {

        // The identifier is the employee number and institution joined as strings, so "12345" and
        // "ABC" give "12345ABC".
        String id2 = Login.getInstance(getContext()).getLogin().getNumero_emplid()+Login.getInstance(getContext()).getLogin().getMiInstitucion();
        String IdApp = String.valueOf(BuildConfig.VERSION_CODE);
        String IdCampus = Login.getInstance(getContext()).getLogin().getMiCampus();

        try {

            String data1   = Crypto.AES_Encode(id2,token);
            String data4   = Crypto.AES_Encode("android",token);

            ReSTClient service = new ReSTClient("https://apps.campus.example/studentsapp/webservicenew/webservicenotificacionesaccion.php");
            ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-Type", "application/json");
            request.addParameter("data1", data1);
            request.addParameter("data4", data4);
            request.addParameter("data5", Crypto.AES_Encode(data5,token));
            request.addParameter("data10", Crypto.AES_Encode(IdApp,token));
            request.addParameter("data11", Crypto.AES_Encode(IdCampus, token));
            // An L is appended to the id before encoding, so id 42 is sent as the encoding of
            // "42L".
            request.addParameter("data12", Crypto.AES_Encode(option.getId()+"L",token));



            service.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {

                    // The parsed body is not kept; a success only leads to the
                    // MainActivity.updateBell() call.
                    JsonBuilder.stringToJson(response.body);


                    MainActivity.updateBell();



                }

                // Errors are ignored, and the notification stays marked read locally.
                @Override
                public void onError(ReSTResponse response) {

                }
            });


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }


    }

}
