/*
 * Starts the app by checking the Login singleton for a stored session, where a non-empty student
 * id means signed in, and goes straight to MainActivity. Otherwise signIn checks the form and
 * connection, shows the loader, gathers location data, and waits for Dynamics to supply a key.
 * Each field is AES-encoded with that key and posted to the login service. checkResponse saves the
 * session, then either opens MainActivity or starts Office 365 token acquisition. That flow's
 * results come back through this activity's MSALAuthenticationCallback methods. The loader is
 * shared and closed by fail, openMain or onCancel.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Office365.AuthenticationManager;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Office365.MSALAuthenticationCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.leo.simplearcloader.SimpleArcDialog;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.User;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

/**
 * Launcher. A stored session opens MainActivity at once; otherwise the student signs in with user
 * and password against the campus login service. Institutions other than CALBEVAN also sign in to
 * Office 365, which sign-out disconnects.
 */
public class LoginController extends AppCompatActivity implements MSALAuthenticationCallback {

    /**
     * The login service endpoint. Every request adds an empty path to it.
     */
    private static final String URL_LOGIN = "https://apps.campus.example/miredalumnos/webservicenew/webservicelogin.php";

    private EditText txtUser;
    private EditText txtPassword;
    /**
     * The loader is created in signIn, so it stays null until the first attempt; every cancel
     * checks for that.
     */
    private SimpleArcDialog loader;
    private Login login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        login = Login.getInstance(this);

        // An empty student id means no stored session, so the form is shown.
        if (!login.getLogin().getNumero_emplid().equals("")) {
            // Office 365 keeps its user across restarts; a silent sign-in gives the manager the
            // result that sign-out disconnects.
            if (!login.getLogin().getMiInstitucion().equals("CALBEVAN"))
                reconnectOffice365();
            // The silent Office 365 sign-in is only started here. openMain does not wait for its
            // result.
            openMain();
            // This return skips setContentView, so the form fields stay null. signIn can only be
            // reached from the button wired below.
            return;
        }

        setContentView(R.layout.activity_login);
        txtUser = findViewById(R.id.txtUser);
        txtPassword = findViewById(R.id.txtPassword);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void reconnectOffice365() {
        AuthenticationManager manager = AuthenticationManager.getInstance(this);
        try {
            // Only the first cached Office 365 user is refreshed. An empty list means nothing is
            // attempted.
            List<User> users = manager.getPublicClient().getUsers();
            if (!users.isEmpty())
                manager.callAcquireTokenSilent(users.get(0), false, null);
        } catch (MsalClientException e) {
            // An MSAL client error is only printed, and startup still opens MainActivity.
            e.printStackTrace();
        }
    }

    private void signIn() {
        // The user is trimmed but the password is not, so spaces inside or around the password are
        // sent as typed.
        final String user = txtUser.getText().toString().trim();
        final String password = txtPassword.getText().toString();
        if (user.equals("") || password.equals("")) {
            Toast.makeText(this, R.string.login_campos_vacios, Toast.LENGTH_LONG).show();
            return;
        }
        if (!CheckConnection.getConection(this)) {
            Toast.makeText(this, R.string.login_sin_conexion, Toast.LENGTH_LONG).show();
            return;
        }
        // The loader is shown before any asynchronous step. Every later outcome ends in fail,
        // openMain or onCancel, which close it.
        loader = App.getLoader(this);
        loader.show();

        // If location data from this activity is empty, it is rebuilt from the stored localization
        // strings instead.
        String data5 = Wherebouts.getData5(getApplicationContext(), this);
        if (data5.equals("")) {
            String[] localization = Wherebouts.getStringData5(getApplicationContext());
            data5 = Wherebouts.getData5(getApplicationContext(), localization);
        }
        // A final copy is needed because the anonymous listener captures it.
        final String finalData5 = data5;

        Dynamics dynamics = new Dynamics();
        // The listener is assigned before run(), and the key handed to onReady encrypts all four
        // fields.
        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(String key) {
                try {
                    ReSTClient client = new ReSTClient(URL_LOGIN);
                    ReSTRequest request = new ReSTRequest(Request.Method.POST, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", Crypto.AES_Encode(user, key));
                    request.addParameter("data2", Crypto.AES_Encode(password, key));
                    request.addParameter("data4", Crypto.AES_Encode("android", key));
                    request.addParameter("data5", Crypto.AES_Encode(finalData5, key));
                    // A successful reply goes to checkResponse. Any transport error shows the
                    // generic connection message.
                    client.execute(request, new ReSTCallback() {
                        @Override
                        public void onSuccess(ReSTResponse response) {
                            checkResponse(response.body);
                        }

                        @Override
                        public void onError(ReSTResponse response) {
                            fail(getString(R.string.login_error_conexion));
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    // Any encryption failure ends the same way as a network error.
                    e.printStackTrace();
                    fail(getString(R.string.login_error_conexion));
                }
            }
        };
        dynamics.run();
    }

    /**
     * A student's answer holds the LoginModel fields and "foto"; a refused sign-in holds "error".
     */
    private void checkResponse(String body) {
        // A null result means the body could not be parsed as JSON.
        JSONObject json = JsonBuilder.stringToJson(body);
        if (json == null) {
            fail(getString(R.string.login_error_conexion));
            return;
        }
        // A reply without a student id counts as refused. The server's "error" text is shown, or
        // the default message if it has none.
        if (json.optString("numero_emplid").equals("")) {
            fail(json.optString("error", getString(R.string.login_incorrecto)));
            return;
        }
        LoginModel model = new LoginModel(json.optString("nombre"), json.optString("institucion"),
                json.optString("campus"), json.optString("descr_campus"), json.optString("carrera_mostrar"),
                json.optString("numero_emplid"), json.optString("key_data"), json.optString("mail"),
                false, json.optString("urlfoto"));
        // The session is saved before the Office 365 step. That is why onError and onCancel call
        // closeLogin: otherwise the next launch would find the stored id and skip sign-in.
        login.saveLogin(model, body);

        // CALBEVAN students go straight in. Everyone else must first finish Office 365 sign-in,
        // with this activity as both host and callback.
        if (model.getMiInstitucion().equals("CALBEVAN"))
            openMain();
        else
            AuthenticationManager.getInstance(this).callAcquireToken(this, this);
    }

    private void fail(String message) {
        if (loader != null)
            loader.cancel();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void openMain() {
        if (loader != null)
            loader.cancel();
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes the login screen, so Back from MainActivity does not return
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSuccess(AuthenticationResult authenticationResult) {
        openMain();
    }

    @Override
    public void onError(MsalException exception) {
        // MSAL errors take the same path as any other error.
        onError((Exception) exception);
    }

    @Override
    public void onError(Exception exception) {
        // This undoes the session saved in checkResponse before showing the Office 365 error.
        login.closeLogin();
        fail(getString(R.string.login_error_office));
    }

    @Override
    public void onCancel() {
        // Cancelling also discards the saved session, but it only closes the loader and shows no
        // message.
        login.closeLogin();
        if (loader != null)
            loader.cancel();
    }
}
