/*
 * Loads a web service page into a WebView with the login data sent as encrypted query parameters,
 * and hands mailto links to a mail app. onCreateView binds the views, resolves data5 through
 * Wherebouts and starts a Dynamics run with this fragment as listener. onReady encrypts the login
 * values with the received token into data1, data4 and data5e. It then calls initWebView, which
 * builds and loads the URL from those fields. Because the fields are shared between the two
 * methods, initWebView must run after the encryption step.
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
import android.webkit.WebViewClient;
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

public class BolsaController extends Fragment implements DynamicsListener {

    private ImageView backButton;
    private ImageView ico;
    private TextView title;
    private WebView webView;

    /**
     * Empty defaults let the URL still be built if encryption fails; data5 is the plain value and
     * data5e the encrypted one that is sent.
     */
    private String data1 = "", data4 = "", data5 = "", data5e = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_web_controller, container, false);

        this.backButton = view.findViewById(R.id.backButton);
        this.ico = view.findViewById(R.id.imageView30);
        this.title = view.findViewById(R.id.textView52);
        this.webView = view.findViewById(R.id.webView);

        // The assignment inside the condition stores the first result; an empty result falls back
        // to the getStringData5 lookup.
        if ((this.data5 = Wherebouts.getData5(getContext(), getActivity())).equals("")) {
            final String[] data = Wherebouts.getStringData5(getContext());
            this.data5 = Wherebouts.getData5(getContext(), data);

        }

        // Registering the listener before run() lets the token reach onReady.
        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();

        return view;

    }

    /**
     * Recibe la llave secreta, cifra los datos del login con ella y despues inicializa el webView
     *
     * @param token String con el secreto
     */
    @Override
    public void onReady(String token) {

        // Every value is encrypted with the same token. data1 joins the two login values first, so
        // getNumero_emplid "1001" with getMiInstitucion "7" is encrypted as "10017".
        try {
            // cifro los valores del login que se envian como parametros al servicio web
            this.data1 = Crypto.AES_Encode(Login.getInstance( getContext() ).getLogin().getNumero_emplid() + Login.getInstance( getContext() ).getLogin().getMiInstitucion(), token);
            this.data4 = Crypto.AES_Encode("android",token);
            this.data5e = Crypto.AES_Encode(data5,token);

        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            // On failure the trace is printed and the unassigned fields keep their previous
            // values, empty on the first call.
            e.printStackTrace();

        }

        // Called after the try so the page loads whether or not encryption succeeded.
        initWebView();

    }

    /**
     * Configura el webView y carga el servicio web; los enlaces mailto se abren con una app de correo
     */
    private void initWebView() {

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the latest back-stack entry to leave this screen.
                getFragmentManager().popBackStack();
            }
        });

        this.ico.setImageResource(R.drawable.ic_ico_online);

        this.title.setText( getContext().getString(R.string.empleate));

        // Scale 1 with wide viewport and overview mode opens the page zoomed out to the screen
        // width.
        this.webView.setInitialScale(1);
        this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);

        // Intercepts mailto links: the 7-character "mailto:" prefix is cut, so "mailto:abc" sends
        // "abc" to sendEmail, and returning true stops the WebView from loading it. Every other
        // URL returns false and loads in the WebView as usual.
        this.webView.setWebViewClient( new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("mailto:")) {

                    BolsaController.this.sendEmail(url.substring(7));

                    return true;

                }

                return false;

            }

        });

        String url = null;

        try {

            // URLEncoder escapes characters that would break the query, for example '+' becomes
            // %2B and '=' becomes %3D. UTF-8 is always supported, so the catch is not expected to
            // run; if it did, url would remain null.
            url = "https://apps.campus.example/miredalumnos/webservicenew/universal1.php?data1=" + URLEncoder.encode(this.data1, "utf-8") +
                    "&data4=" + URLEncoder.encode(this.data4, "utf-8") +
                    "&data5=" + URLEncoder.encode(this.data5e, "utf-8");

        } catch (UnsupportedEncodingException ede) {
            ede.printStackTrace();
        }

        this.webView.loadUrl(url);

    }

    /**
     * Llama a una intent para enviar un mail a la direccion recibida
     */
    private void sendEmail(String email) {

        // Builds a mailto intent for the given address and shows a chooser;
        // ActivityNotFoundException is caught so a device without a mail app only shows a toast.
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
