/*
 * Loads a remote page into a WebView once a token arrives. onCreateView inflates the layout and
 * sets the WebView to open zoomed out with JavaScript enabled. It then calls initTest, which wires
 * the back button and starts a Dynamics with this fragment as its listener. When Dynamics calls
 * onReady with a token, the page address is built from the login data and a fixed value encrypted
 * with that token, and the page is loaded.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TestController extends Fragment implements DynamicsListener {

    private ImageView imageView;
    private WebView webView;
    private CheckConnection checker = new CheckConnection();


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_controller, container, false);

        imageView = view.findViewById(R.id.backButton);

        webView = view.findViewById(R.id.webTest);
        // An initial scale of 1 together with the wide viewport and overview mode below makes the
        // page open zoomed out to fit the screen width instead of at its natural size.
        webView.setInitialScale(1);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // initTest runs only after imageView and webView are assigned, because it wires imageView
        // and the token callback it starts loads into webView.
        this.initTest();

        return view;
    }

    private void initTest(){
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves this screen by popping the fragment back stack, returning to whatever
                // screen pushed it.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Dynamics dynamics = new Dynamics();
        // The listener is set before run, because the token only reaches this fragment through
        // onReady.
        dynamics.listener = this;
        dynamics.run();

    }

    @Override
    public void onReady(String token) {
        LoginModel loginM = Login.getInstance(getContext()).getLogin();
        // data1 is the employee number followed by the institution, for example "12345" + "ABC"
        // giving "12345ABC". It is put into the address as is.
        String data1= loginM.getNumero_emplid() + loginM.getMiInstitucion();
        String data4= "android";
        String data5="0|0|";
        String dataEncoded = null;
        try {
            // Only data5 is encrypted, using the token just received as the key material.
            dataEncoded = Crypto.AES_Encode(data5, token);
            // The cipher text is URL-encoded so that its characters cannot split or end the query
            // string.
            dataEncoded = URLEncoder.encode(dataEncoded, "utf-8");
            String url="https://pagos.universidad.example/autoservicio/testorientacionview.php?data1="+data1+"&data4="+data4+"&data5="+dataEncoded;
            webView.loadUrl(url);
            // Installing a plain WebViewClient keeps later link navigations inside this WebView
            // instead of handing them to an external browser.
            webView.setWebViewClient(new WebViewClient());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


}
