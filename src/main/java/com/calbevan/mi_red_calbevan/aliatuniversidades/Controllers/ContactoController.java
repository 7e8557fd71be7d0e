/*
 * Shows a contact screen whose buttons are wired from data returned by a web service. onCreateView
 * binds the views and attaches the navigation listeners. It then resolves data5 through Wherebouts
 * and starts Dynamics, whose onReady callback supplies the key. onReady encodes the login
 * identifiers, data5 and a platform tag with Crypto.AES_Encode and sends them as request
 * parameters. On success, checkResponse reads the JSON and gives each contact button its listener.
 * On failure, an alert closes the screen. Until a successful response arrives, this class has set
 * no listener on the contact buttons.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Menu.TerminosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.brouding.simpledialog.SimpleDialog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class ContactoController extends Fragment implements DynamicsListener {

    private TextView aTerminos;
    private Button btnTelefono;
    private Button btnWhatsapp;
    private Button btnMail;
    private Button mentoria;
    private ImageView btnInstagram;
    private View calbevanUniversidad;
    private View miCampus;
    private ImageView btnTwitter;
    private Button oficina;
    private ImageView imageView;
    private TextView marca;
    /**
     * Starts as an empty string and is replaced in onCreateView before Dynamics runs; onReady
     * encodes whatever value it holds at that moment.
     */
    private String data5 = "";
    private TextView aAviso;
    private TextView credits;

    public ContactoController() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacto_controller, container, false);

        imageView = view.findViewById(R.id.backButton);
        aTerminos = view.findViewById(R.id.aTerminosC);
        btnTelefono = view.findViewById(R.id.telefono);
        btnWhatsapp = view.findViewById(R.id.whatsapp);
        btnMail = view.findViewById(R.id.correo);
        btnInstagram = view.findViewById(R.id.imageView15);
        calbevanUniversidad = view.findViewById(R.id.calbevanUniversidad);
        miCampus = view.findViewById(R.id.miCampus);
        btnTwitter = view.findViewById(R.id.btnTwitter);
        oficina = view.findViewById(R.id.oficina);
        mentoria = view.findViewById(R.id.mentoria);
        marca = view.findViewById(R.id.textView48);
        credits = view.findViewById(R.id.credits);
        

        // Must come after every findViewById above, because initContacto dereferences aTerminos,
        // imageView and credits and would throw NullPointerException on unbound fields.
        initContacto();

        // The activity-based lookup is tried first; an empty result triggers the fallback below.
        data5 = Wherebouts.getData5(getContext(), getActivity());

        // Example: if the first call returns "", the array from getStringData5 is passed to the
        // second getData5 overload and that result is kept instead.
        if (data5.equals("")){
            String[] data = Wherebouts.getStringData5(getContext());
            data5 = Wherebouts.getData5(getContext(), data);
        }

        // onReady on this fragment receives the key used as the second argument to every
        // Crypto.AES_Encode call.
        Dynamics dynamics = new Dynamics();
        // Set before run() so the key can reach onReady, and data5 is already resolved here, so
        // onReady encodes the looked-up value rather than the field's initial one.
        dynamics.listener = this;
        dynamics.run();
        return view;
    }

    /**
     * Wires only the controls that do not depend on the server response: terms, back and credits.
     */
    public void initContacto() {
        aTerminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the content of nav_host_fragment with the terms screen and records it
                // under TERMINOS, so Back returns here; the four animations are enter, exit,
                // pop-enter and pop-exit in that order.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                ft.replace(R.id.nav_host_fragment, new TerminosController());
                ft.addToBackStack("TERMINOS");
                ft.commit();
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, returning to the screen that opened this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        credits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to FragmentChanger with the tag CREDITOS, passing the manager that
                // holds this fragment.
                FragmentChanger.changeFragment("CREDITOS", new CreditosController(), getFragmentManager());
            }
        });
    }

    /**
     * Receives the key from Dynamics, builds the encoded request and sends it; the contact buttons
     * get listeners only after this call and a successful response.
     */
    @Override
    public void onReady(String key) {
        // Employee number and institution are joined with no separator, e.g. "123" and "ABC" give
        // "123ABC".
        String carnet = Login.getInstance(getActivity()).getLogin().getNumero_emplid()
                + Login.getInstance(getActivity()).getLogin().getMiInstitucion();

        try {

            // Every value goes through Crypto.AES_Encode with the same key. If any call
            // throws, the stack trace is printed, no request is sent and no contact button gets a
            // listener.
            String data1 = Crypto.AES_Encode(carnet, key);
            // The platform name is encoded with the same key as every other value.
            String data4 = Crypto.AES_Encode("android", key);
            String data5code = Crypto.AES_Encode(data5, key);
            String data6 = Crypto.AES_Encode(Login.getInstance(getActivity()).getLogin().getMiInstitucion(), key);
            String data7 = Crypto.AES_Encode(Login.getInstance(getActivity()).getLogin().getMiCampus(), key);

            ReSTClient client = new ReSTClient("https://apps.campus.example/portal/webservicenew/webservicecontactanos.php");

            // The encoded values are attached only through addParameter below, not through this
            // constructor.
            ReSTRequest request = new ReSTRequest(Request.Method.GET, "");

            request.addHeader("Accept", "application/json");
            request.addHeader("Content-Type", "application/json");
            request.addParameter("data1", data1);
            request.addParameter("data4", data4);
            // The raw data5 field is never sent; its encoded form data5code goes under the name
            // data5.
            request.addParameter("data5", data5code);
            request.addParameter("data6", data6);
            request.addParameter("data7", data7);

            client.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {
                    // JsonBuilder.stringToJson turns the body text into the object that
                    // checkResponse reads with optString.
                    JSONObject jsonObject = JsonBuilder.stringToJson(response.body);
                    checkResponse(jsonObject);
                }

                @Override
                public void onError(ReSTResponse response) {
                    // The dialog's confirm button also pops the back stack, so a failed request
                    // leaves this screen once the user accepts.
                    makeErrorAlert("Error de conexión", "Ha ocurrido un error, intenta más tarde - " + response.body);
                }
            });

        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each value is read with optString, which yields "" for an absent key, and is captured in
     * that button's listener. A second call replaces the earlier listeners. Only facebook2 is
     * tested for emptiness; every other value is used as returned.
     */
    private void checkResponse(JSONObject jsonObject) {

        String facebook1 = jsonObject.optString("facebook1");
        // facebook1 is wired even when it is empty.
        calbevanUniversidad.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("QueryPermissionsNeeded")
            @Override
            public void onClick(View v) {
                Intent rrsIntent = newFacebookIntent(
                        getActivity().getPackageManager(), facebook1);
                startActivity(rrsIntent);
            }
        });

        String facebook2 = jsonObject.optString("facebook2");

        // An empty or missing facebook2 hides miCampus with GONE, which also removes its layout
        // space; otherwise it opens like facebook1.
        if (facebook2.equals("")){
            miCampus.setVisibility(View.GONE);
        }else {
            miCampus.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("QueryPermissionsNeeded")
                @Override
                public void onClick(View v) {
                    Intent rrsIntent = newFacebookIntent(
                            getActivity().getPackageManager(), facebook2);
                    startActivity(rrsIntent);
                }
            });
        }

        String marcaText = jsonObject.optString("marca");
        // A missing "marca" key shows empty text.
        marca.setText(marcaText);

        final String empleabilidad = jsonObject.optString("empleabilidad");
        oficina.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("QueryPermissionsNeeded")
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed; e.g. "5551234" becomes "tel:5551234". A null from
                // resolveActivity means no dialer, and the tap is then ignored.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + empleabilidad));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        final String twitter = jsonObject.optString("twitter");
        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("QueryPermissionsNeeded")
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    // get the Twitter app if possible
                    getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
                    // getPackageInfo throws NameNotFoundException when the package is absent,
                    // which sends control to the catch; when the app is present, the twitter value
                    // is used as the user_id of the app URI.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + twitter));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                    // no Twitter app, revert to browser
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitter));
                }
                // In the fallback, the twitter string itself is parsed as the whole URI, whereas
                // in the app branch it is only the user_id.
                startActivity(intent);
            }
        });

        final String instagram = jsonObject.optString("instagram");
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("QueryPermissionsNeeded")
            @Override
            public void onClick(View v) {
                // newInstagramProfileIntent chooses between the app and a plain VIEW of the value.
                Intent rrsIntent = newInstagramProfileIntent(getActivity().getPackageManager(), instagram);
                startActivity(rrsIntent);
            }
        });

        final String whatsapp = jsonObject.optString("whatsapp");
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                // The phone value and the fixed message text are appended as they are; e.g. phone
                // "5215550000" yields phone=5215550000 followed by the prefilled text.
                String url = "https://api.whatsapp.com/send?phone=" + whatsapp +"&text=Tengo un percance: ";
                whatsappIntent.setData(Uri.parse(url));
                startActivity(whatsappIntent);
            }
        });

        // The main call button dials the value under the "campus" key, with the same dialer guard
        // as oficina.
        final String finalTelefono = jsonObject.optString("campus");
        btnTelefono.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("QueryPermissionsNeeded")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + finalTelefono));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null ) {
                    startActivity(intent);
                }
            }
        });

        final String mail = jsonObject.optString("mail");
        btnMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI offers only apps that handle mail addresses.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse("mailto:"+mail));
                // Subject example: employee number "123" and institution "ABC" give "123 ABC
                // Ayuda".
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        Login.getInstance(getActivity()).getLogin().getNumero_emplid() + " " +
                                Login.getInstance(getActivity()).getLogin().getMiInstitucion() + " Ayuda");
                try {
                    // The chooser is shown on every tap; if no activity can take the intent,
                    // ActivityNotFoundException is caught and a short toast appears instead.
                    startActivity(Intent.createChooser(intent, "Enviar correo"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "No hay cliente de mail instalado", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same flow as the mail button, using the "mentoria" address and a subject ending in "
        // mentoría".
        final String mentoriaMail = jsonObject.optString("mentoria");

        mentoria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse("mailto:" + mentoriaMail));
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        Login.getInstance(getActivity()).getLogin().getNumero_emplid() + " " +
                                Login.getInstance(getActivity()).getLogin().getMiInstitucion() + " mentoría");
                try {
                    startActivity(Intent.createChooser(intent, "Enviar correo"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "No hay cliente de mail instalado", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Instagram
     */
    private static final String INSTAGRAM_URL_PREFIX = "http://instagram.com/_u/";
    /**
     * The presence of this package decides whether the profile opens in the Instagram app; the
     * prefix above is joined with the extracted username.
     */
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    /**
     * Returns a VIEW intent pinned to the Instagram app when it is installed, and a plain VIEW of
     * url otherwise.
     */
    public static Intent newInstagramProfileIntent(PackageManager pm, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            if (pm.getPackageInfo(INSTAGRAM_PACKAGE, 0) != null) {
                // One trailing slash is removed so lastIndexOf finds the slash before the name:
                // "a/b/name/" becomes "a/b/name", giving "name". With no slash, lastIndexOf gives
                // -1 and the whole string is the username.
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                final String username = url.substring(url.lastIndexOf("/") + 1);
                intent.setData(Uri.parse(INSTAGRAM_URL_PREFIX + username));
                // setPackage pins the intent to the app, so the URI is not offered to other
                // handlers.
                intent.setPackage(INSTAGRAM_PACKAGE);
                return intent;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Reached when the app is absent or getPackageInfo returns null; url is unchanged here
        // because stripping happens only in the app branch.
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     *
     * Facebook
     *
     */
    public static Intent newFacebookIntent(PackageManager pm, String url) {
        // The plain URI of url is the default; it is swapped only when the Facebook app is
        // installed and enabled.
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            // A disabled app keeps the plain URI, just as a missing one does through
            // NameNotFoundException; otherwise the url is placed, unencoded, as the href of the
            // app's facewebmodal URI.
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Shows a one-button dialog; confirming cancels it and pops the back stack, closing this
     * screen.
     */
    private void makeErrorAlert(String title, String message) {
        new SimpleDialog.Builder(getActivity())
                .setTitle(title)
                .setContent(message, 3)
                .setBtnConfirmText("Aceptar")
                .setBtnConfirmTextColor("#F49B07")
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction action) {
                        dialog.cancel();
                        getFragmentManager().popBackStack();
                    }
                }).show();
    }
}
