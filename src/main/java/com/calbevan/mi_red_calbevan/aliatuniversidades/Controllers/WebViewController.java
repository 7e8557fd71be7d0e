/*
 * Opens the URL from the "URLWV" intent extra in a WebView with JavaScript, DOM storage and
 * database enabled, and titles the screen by whether a "type" extra is present. After loading
 * starts, onCreate gets data5 from Wherebouts and runs Dynamics, which calls onReady with a key.
 * onReady passes the key to callAnalitycs, which AES-encodes the student ID, the string "android"
 * and data5 with it. It sends them as GET parameters to one of two endpoints, chosen by the same
 * "type" test. Both the response and any error are ignored.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WebViewController extends AppCompatActivity implements DynamicsListener {

    /**
     * Filled in onCreate before Dynamics is run. Every request built in this class encodes it as
     * data5, so it must be set before onReady.
     */
    private String data5 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_controller);

        final WebView myWebView = (WebView) findViewById(R.id.webViewApp);
        TextView tvTitle= findViewById(R.id.tvTitle);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The intent must carry extras with "URLWV"; with no extras, bundle is null and the
        // getString calls below throw.
        Bundle bundle = getIntent().getExtras();
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        String url =  bundle.getString("URLWV");

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Passing true also clears the disk cache, so the page is fetched fresh each time the
        // activity is created.
        myWebView.clearCache(true);

        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setDatabaseEnabled(true);

        // Before KitKat the WebView database path had to be set for setDatabaseEnabled to take
        // effect; this points it at the app's own databases directory.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            myWebView.getSettings().setDatabasePath("/data/data/" + myWebView.getContext().getPackageName() + "/databases/");
        }
        myWebView.loadUrl(url);
        // A missing "type" extra gives the supports title. Any value, even an empty string, gives
        // the fixed scholarships title. callAnalitycs repeats this test to pick its endpoint.
        if (bundle.getString("type")==null){
            tvTitle.setText(R.string.apoyos);
        }else {
            tvTitle.setText("Becas y descuentos");
        }
        // If the first lookup returns exactly "", a second lookup is made with the value from
        // Wherebouts.getStringData5.
        data5 = Wherebouts.getData5(this, this);
        if (data5.equals("")){
            data5 = Wherebouts.getData5(this,Wherebouts.getStringData5(this));
        }
        // Fetches the encryption key; onReady is called with it
        Dynamics keyThread = new Dynamics();
        // The listener is set before run so that the key reaches this activity's onReady.
        keyThread.listener = this;
        keyThread.run();
    }

    public void callAnalitycs(final String key){
        // The employee number and institution are joined with no separator, so "123" and "ABC"
        // give "123ABC".
        String idStudent = Login.getInstance(this).getLogin().getNumero_emplid() + Login.getInstance(this).getLogin().getMiInstitucion();
        // No "type" extra sends the request to the first endpoint; any "type" value sends it to
        // the second.
        if (getIntent().getExtras().getString("type")==null){
            try {
        // Each value is encoded separately with the same key. Any crypto exception skips the whole
        // request and is only logged.
        String data1 = Crypto.AES_Encode(idStudent,key);
        String data4 = Crypto.AES_Encode("android",key);
        ReSTClient ra = new ReSTClient("https://apps.example/portalalumnos/webservicenew/universal3.php");
        ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
        request.addHeader("Accept","application/json");
        request.addHeader("Content-Type","application/json");
        request.addParameter("data1", data1);
        request.addParameter("data4",data4);
        request.addParameter("data5",Crypto.AES_Encode(data5,key));
        // Both callbacks are empty, so the outcome never affects the screen.
        ra.execute(request, new ReSTCallback() {
            @Override
            public void onSuccess(ReSTResponse response) {
            }

            @Override
            public void onError(ReSTResponse response) {
            }
        });
             } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
        e.printStackTrace();
            }
        }else {
       try {
        // The same three parameters as the first branch; only the target endpoint differs.
        String data1 = Crypto.AES_Encode(idStudent,key);
            String data4 = Crypto.AES_Encode("android",key);
            ReSTClient ra = new ReSTClient("https://apps.example/portalalumnos/webservicenew/universal4.php");
            ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
            request.addHeader("Accept","application/json");
            request.addHeader("Content-Type","application/json");
            request.addParameter("data1", data1);
            request.addParameter("data4",data4);
            request.addParameter("data5",Crypto.AES_Encode(data5,key));
            ra.execute(request, new ReSTCallback() {
       @Override
       public void onSuccess(ReSTResponse response) {
            }

       @Override
       public void onError(ReSTResponse response) {
        }
      });
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
        e.printStackTrace();
        }
        }
    }

    /**
     * Always uses the second endpoint and sends the same three encoded parameters, whatever the
     * "type" extra holds.
     */
    public void callAnalitycs2(final String key){
        String idStudent = Login.getInstance(this).getLogin().getNumero_emplid() + Login.getInstance(this).getLogin().getMiInstitucion();
        try {
            String data1 = Crypto.AES_Encode(idStudent,key);
            String data4 = Crypto.AES_Encode("android",key);
            ReSTClient ra = new ReSTClient("https://apps.example/portalalumnos/webservicenew/universal4.php");
            ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
            request.addHeader("Accept","application/json");
            request.addHeader("Content-Type","application/json");
            request.addParameter("data1", data1);
            request.addParameter("data4",data4);
            request.addParameter("data5",Crypto.AES_Encode(data5,key));
            ra.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {
                }

                @Override
                public void onError(ReSTResponse response) {
                }
            });
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReady(String key) {
        callAnalitycs(key);
    }
}
