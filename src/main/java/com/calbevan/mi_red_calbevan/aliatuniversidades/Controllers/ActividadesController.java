/*
 * Loads a web service page into a WebView inside a fragment, with the login data sent as encrypted
 * query parameters. onCreateView binds the views, resolves data5 through Wherebouts and starts a
 * Dynamics run with this fragment as its listener. When onReady receives the token, it
 * AES-encrypts the login identity, the platform name and data5 into data1, data4 and data5e.
 * initWebView then builds the query URL from those three fields and loads it. The encrypted fields
 * are state shared between the two methods, so initWebView must only run after onReady has filled
 * them.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ActividadesController extends Fragment implements DynamicsListener {

    private ImageView backButton;
    private ImageView ico;
    private TextView title;
    private WebView webView;

    /**
     * The fields start empty so the URL can still be built if encryption fails; data5 holds the
     * plain value and data5e its encrypted form, and only data5e is sent.
     */
    private String data1 = "", data4 = "", data5 = "", data5e = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_web_controller, container, false);

        backButton = (ImageView) view.findViewById(R.id.backButton);
        ico = (ImageView) view.findViewById(R.id.imageView30);
        title = (TextView) view.findViewById(R.id.textView52);
        webView = (WebView) view.findViewById(R.id.webView);

        // The assignment inside the condition keeps the first lookup's result; only when that
        // result is empty is the second lookup through getStringData5 used instead.
        if ((this.data5 = Wherebouts.getData5(getContext(), getActivity())).equals("")) {
            final String[] data = Wherebouts.getStringData5(getContext());
            this.data5 = Wherebouts.getData5(getContext(), data);

        }

        // The listener is set before run() so the token can reach onReady.
        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();

        return view;

    }

    private void initWebView() {
        // Pops the latest back-stack entry to leave this screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        ico.setImageResource(R.drawable.ic_ico_campus);

        title.setText(getContext().getString(R.string.actividades_campus));
        // Scale 1 together with wide viewport and overview mode makes the page open zoomed out to
        // fit the screen width.
        this.webView.setInitialScale(1);
        this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);


        String url = null;

        try {

            // URLEncoder escapes any character that would break the query, for example '+' becomes
            // %2B and '=' becomes %3D. UTF-8 is supported on every Java platform, so the catch is
            // not expected to run; if it did, url would stay null.
            url = "https://apps.campus.example/miredalumnos/webservicenew/universal2.php?data1=" + URLEncoder.encode(this.data1, "utf-8") +
                    "&data4=" + URLEncoder.encode(this.data4, "utf-8") +
                    "&data5=" + URLEncoder.encode(this.data5e, "utf-8");

        } catch (UnsupportedEncodingException ede) {
            ede.printStackTrace();
        }

        this.webView.loadUrl(url);

    }

    /**
     * Recibe la llave secreta, cifra los datos del login con ella y despues inicializa el webView
     *
     * @param token String con el secreto
     */
    @Override
    public void onReady(String token) {

        // data1 joins the two login values before encrypting, so getNumero_emplid "1001" and
        // getMiInstitucion "7" are encrypted as "10017". If a step throws, the trace is printed
        // and the fields not yet assigned keep their earlier values, which are empty on the first
        // call.
        try {
            // cifro los valores del login que se envian como parametros al servicio web
            this.data1 = Crypto.AES_Encode(Login.getInstance( getContext() ).getLogin().getNumero_emplid() + Login.getInstance( getContext() ).getLogin().getMiInstitucion(), token);
            this.data4 = Crypto.AES_Encode("android",token);
            this.data5e = Crypto.AES_Encode(data5,token);

        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();

        }

        // This call sits after the try so the page loads whether or not encryption succeeded.
        initWebView();

    }

    /**
     * Llama a una intent para enviar un mail a la direccion recibida
     */
    private void sendEmail(String email) {

        // The mailto URI is wrapped in a chooser so the user picks a mail app. If no activity can
        // handle it, ActivityNotFoundException is caught and a short toast is shown instead of a
        // crash.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse("mailto:" + email));

        try {
            startActivity(Intent.createChooser(intent, "Enviar correo..."));
        } catch (ActivityNotFoundException ex) {

            Toast.makeText(getContext(), "No hay correo configurado, no se puede enviar mensaje.", Toast.LENGTH_SHORT).show();

        }

    }

}
