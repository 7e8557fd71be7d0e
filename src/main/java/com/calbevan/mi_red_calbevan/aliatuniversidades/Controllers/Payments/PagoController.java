/*
 * Opens the online payment page in a WebView for the logged-in student. onCreateView checks the
 * connection, shows a loader, sets up the WebView to open zoomed out at full page width, works out
 * data5 and starts Dynamics. Its onReady callback first calls initPago, which builds the page
 * address from values encrypted with the key and loads it; the loader closes when the page
 * finishes. onReady then posts the id, platform and location fields to the payment web service,
 * and the reply is not read.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.leo.simplearcloader.SimpleArcDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PagoController extends Fragment implements DynamicsListener {
    private ImageView imageView;
    private WebView webView;
    private CheckConnection checker = new CheckConnection();
    private SimpleArcDialog loader = null;
    private String data5 = "";
    private boolean x = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pago_controller, container, false);

        // This check runs after inflation. Without a connection the toast shows and the screen is
        // left at once.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(), "Se requiere conexi\u00f3n a internet para continuar", Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
            // The inflated view is returned rather than null while the back stack is popped.
            return rootView;
        }

        x = true;

        loader = App.getLoader(getActivity());
        loader.show();

        imageView = (ImageView)rootView.findViewById(R.id.backButton);
        webView = (WebView)rootView.findViewById(R.id.webPagos);
        // Together with the wide viewport and overview mode, a scale of 1 makes the page open
        // zoomed out to fit its full width.
        webView.setInitialScale(1);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        data5 = Wherebouts.getData5(getContext(),getActivity());
        // Both branches start Dynamics the same way; only the empty case first takes data5 from
        // the stored string data.
        if(data5.equals("")){
            String[] data = Wherebouts.getStringData5(getContext());
            data5 = Wherebouts.getData5(getContext(),data);
            Dynamics info = new Dynamics();
            info.listener = this;
            info.run();
        } else {
            Dynamics info = new Dynamics();
            info.listener = this;
            info.run();
        }
        return rootView;
    }

    /**
     * key comes from Dynamics. data0 carries only the emplid, without the institution used
     * in the service request.
     */
    private void initPago(String key) {

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        try {
            String data0 = Crypto.AES_Encode(Login.getInstance(getContext()).getLogin().getNumero_emplid(),key);
            String data1 = Crypto.AES_Encode("android",key);

            // The encoded values are URL-encoded, since they may hold characters not allowed in a
            // query string; data2 is a fixed value that is already encoded.
            String url = "https://payments.university.example/user/viewProfileforAccess?" +
                    "data0="+ URLEncoder.encode(data0, "utf-8")+"&" +
                    "data1="+URLEncoder.encode(data1, "utf-8")+"&"+
                    "data2="+"EECsUI5zwp6iJOIDh9vu2g%3D%3D";
            webView.loadUrl(url);
            // The client that closes the loader in onPageFinished is set in the same main-thread
            // call as loadUrl, so it is in place before any page callback is delivered.
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (loader != null) {
                        loader.cancel();
                    }
                }
            });

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReady(String key) {
        // As in the dates screen, the id and the institution are joined with no separator for
        // data1.
        String data = Login.getInstance(getContext()).getLogin().getNumero_emplid()+""+Login.getInstance(getContext()).getLogin().getMiInstitucion();
        // The payment page is loaded before the service request is sent, and it does not depend on
        // that request's result.
        initPago(key);
        try {

            String data1 = Crypto.AES_Encode(data, key);
            String data4 = Crypto.AES_Encode("android", key);
            ReSTClient client = new ReSTClient("https://apps.university.example/portal/webservicenew/webservicepagoenlinea.php");
            // A POST without the JSON headers that the dates screen adds to its GET.
            ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
            request.addParameter("data1", data1);
            request.addParameter("data4", data4);
            request.addParameter("data5", Crypto.AES_Encode(data5, key));
            client.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse restResponse) {

                }

                @Override
                public void onError(ReSTResponse restResponse) {

                }
            });
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
    }
}
