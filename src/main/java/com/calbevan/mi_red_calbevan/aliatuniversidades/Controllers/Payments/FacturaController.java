/*
 * Shows a fixed web page inside a WebView and, alongside it, sends an encoded GET to a server
 * endpoint whose reply is not used. onCreateView checks the connection, shows a loader, reads the
 * login, resolves data5 and starts a Dynamics run, then sets up the WebView. initFactura loads the
 * page and cancels the loader when the page finishes. Downloads started by the page are handed to
 * an outside app through a view intent.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.leo.simplearcloader.SimpleArcDialog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class FacturaController extends Fragment implements DynamicsListener {


    private WebView webView;
    private ImageView imageView;
    private CheckConnection checker = new CheckConnection();
    private Login login;
    /**
     * Read in onCreateView before the Dynamics run starts; onReady builds its identifier from it.
     */
    private LoginModel loginData;
    /**
     * Hidden only in onPageFinished; the request in onReady does not touch it.
     */
    private SimpleArcDialog loader = null;
    private String data5="";

    public FacturaController() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_factura_controller, container, false);

        // The layout is inflated before this check. With no connection the toast shows and this
        // screen is left at once.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(),"Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
            return view;
        }
        loader = App.getLoader(getActivity());
        loader.show();
        login = Login.getInstance(getActivity());
        // Must be set before dynamics.run below, because onReady reads loginData.
        loginData = login.getLogin();

        data5 = Wherebouts.getData5(getContext(),getActivity());
        // An empty first lookup falls back to the stored values; the run starts either way.
        if (data5.equals("")) {

            String[] localization= Wherebouts.getStringData5(getContext());
            data5 = Wherebouts.getData5(getContext(),localization);

        }

        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();

        imageView =  view.findViewById(R.id.backButton);
        webView = (WebView) view.findViewById(R.id.webFactura);
        // Scale 1 with a wide viewport and overview mode makes the page load zoomed out to fit the
        // screen width.
        webView.setInitialScale(1);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // JavaScript is enabled for the page loaded in initFactura.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The WebView does not save files itself: the URL is opened with ACTION_VIEW so
                // another app handles it, and a toast tells the user.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                Toast.makeText(getContext(), "Descargando...", Toast.LENGTH_SHORT).show();
            }
        });

        initFactura();

        return view;
    }

    private void initFactura(){

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        String url = "https://face-suite.com/university-portal";
        webView.loadUrl(url);
        // The loader hides when the WebView reports that the page has finished loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loader != null)
                    loader.cancel();
            }
        });

    }




    /**
     * Receives the token from the Dynamics run and encodes the identifier, the platform name and
     * data5 with it; if any encode throws, no request is sent.
     */
    @Override
    public void onReady(String token) {

        String data = loginData.getNumero_emplid()+loginData.getMiInstitucion();

        try {
            String data1 = Crypto.AES_Encode(data,token);
            String data4 = Crypto.AES_Encode("android",token);



            ReSTClient service = new ReSTClient("https://apps.campus.example/studentsapp/webservicenew/webserviceportalfactura.php");
            ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-Type", "application/json");
            request.addParameter("data1", data1);
            request.addParameter("data4", data4);
            request.addParameter("data5", Crypto.AES_Encode(data5,token));




            // Both callbacks are empty, so the reply has no effect on what the WebView shows.
            service.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {

                }

                @Override
                public void onError(ReSTResponse response) {

                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
        } catch (InvalidKeyException e1) {
            e1.printStackTrace();
        } catch (InvalidAlgorithmParameterException e1) {
            e1.printStackTrace();
        } catch (IllegalBlockSizeException e1) {
            e1.printStackTrace();
        } catch (BadPaddingException e1) {
            e1.printStackTrace();
        }

    }
}
