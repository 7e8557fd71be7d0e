/*
 * Shows the signed-in user's Wi-Fi account details by fetching them from a web service.
 * onCreateView checks connectivity, binds the views and calls buildRequest, which prepares data5
 * and starts a Dynamics object whose onReady callback supplies a token. onReady launches
 * InvocaServicioObtenerDatos, which encrypts the identity values with that token, POSTs them
 * form-encoded and returns the response text to jsonInsertLocal. jsonInsertLocal fills the
 * password, e-mail and validity fields or opens a dialog. makeErrorAlert's buttons either pop the
 * back stack or open RegistraWifiController.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Wifi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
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

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.brouding.simpledialog.SimpleDialog;
import com.leo.simplearcloader.SimpleArcDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the Dynamics listener so that the token arrives through onReady before any request
 * is sent.
 */
public class AccessoWifiController extends Fragment implements DynamicsListener{
    private LoginModel login;

    private TextView user;
    private TextView contra;
    private TextView vigencia;
    private TextView correo;
    private ImageView imageView;
    private Button btnCopy;

    private final String ACCION = "consulta";
    /**
     * Stays null until onCreateView assigns it; the registration button checks for null before
     * cancelling it.
     */
    private SimpleArcDialog loader = null;

    /**
     * token is stored by onReady and is the key for every AES_Encode call in doInBackground, so it
     * must be set before the task starts; data1 and data5 are the plain values that get encrypted.
     */
    private String data1, data5, token;
    private boolean x =true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_accesso_wifi_controller, container, false);
            boolean isOnline = CheckConnection.getConection(getActivity());

            // When offline, the fragment leaves itself and returns the bare view without binding
            // fields or starting a request, so no loader is created.
            if (!isOnline) {
                Toast.makeText(this.getActivity(), "Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
                getActivity().getSupportFragmentManager().popBackStack();
                return v;
            }

            user = v.findViewById(R.id.user);
            correo = v.findViewById(R.id.mail);
            contra = v.findViewById(R.id.pass);
            vigencia = v.findViewById(R.id.vigencia);
            btnCopy = v.findViewById(R.id.btnCopy);

            imageView = v.findViewById(R.id.backButton);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFragmentManager().popBackStack();
                }
            });

            // Must come before buildRequest, which reads the employee number from this model.
            login = Login.getInstance(getActivity()).getLogin();

            // The loader is assigned and shown right after the request is started; jsonInsertLocal
            // cancels it once the response is handled.
            buildRequest();
            loader = App.getLoader(getActivity());
            loader.show();
            return v;
    }


    private void buildRequest(){
        // The same "E"-prefixed number is sent as the id parameter, so the screen shows the
        // identifier the service is queried with.
        user.setText("E"+login.getNumero_emplid());
        data5 = Wherebouts.getData5(getContext(), getActivity());
        // An empty result from the first lookup triggers a second one built from getStringData5's
        // array; whatever that returns is used, even if empty.
        if(data5.equals("")){
            String[] data5str = Wherebouts.getStringData5(getContext());
            data5 = Wherebouts.getData5(getContext(), data5str);
        }
        Dynamics dynamic = new Dynamics();
        dynamic.listener = this;
        dynamic.run();
    }

    @Override
    public void onReady(String Token) {
        // doInBackground encrypts with this token, so it is saved before the task is executed.
        this.token = Token;
        new InvocaServicioObtenerDatos().execute();
    }


    private class InvocaServicioObtenerDatos extends AsyncTask<String, String, String> {
        @Override
        protected void onPostExecute(String result) {
            // A fragment detached meanwhile has no activity for its views or dialogs.
            if (!isAdded()) return;
            // Runs on the main thread. When the response was not 200 or an IOException occurred, result
            // is "", so the JSONObject constructor throws and the generic "Error" dialog is shown.
            jsonInsertLocal(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread, where the dialog can be built.
            makeErrorAlert("Error", values[0], "Aceptar");
        }

        @Override
        protected String doInBackground(String... strings) {

            String result = "";
            String spec = "https://apps.campus.example/portal/webservice/wifi/wifi.php";
            URL url = null;
            try {
                // Employee number and institution are concatenated with no separator; for example
                // "12345" and "7" give "123457".
                data1 = login.getNumero_emplid() + login.getMiInstitucion();

                String Edata1 = Crypto.AES_Encode(data1, token);
                String Edata5 = Crypto.AES_Encode(data5, token);
                String Edata4 = Crypto.AES_Encode("android", token);

                // These values are URL-encoded here and again in getPostDataString, so each
                // reaches the server encoded twice; a '+' becomes %2B here and %252B on the wire.
                String data1Param = URLEncoder.encode(Edata1, "utf-8");
                String data4Param = URLEncoder.encode(Edata4, "utf-8");
                String data5Param = URLEncoder.encode(Edata5, "utf-8");

                //Datos que se envían al recurso
                HashMap<String, String> postDataParams;
                // HashMap does not keep insertion order, so the parameter order in the body is not
                // fixed; the server must read them by name.
                postDataParams = new HashMap<String,String>();
                postDataParams.put("accion", ACCION);
                postDataParams.put("id", "E"+login.getNumero_emplid());
                postDataParams.put("data1", data1Param);
                postDataParams.put("data4", data4Param);
                postDataParams.put("data5", data5Param);

                url = new URL(spec);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both the connect and read phases give up after 15 seconds, surfacing as an
                // IOException.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds*/);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is written and the streams closed before getResponseCode, which sends
                // the request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                // Any non-200 status leaves result empty, which jsonInsertLocal treats as
                // unparseable.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                }
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException
                    | InvalidKeyException | InvalidAlgorithmParameterException
                    | IllegalBlockSizeException | BadPaddingException ex) {
                // The message is routed to onProgressUpdate to show a dialog on the main thread;
                // result is still empty, so onPostExecute also runs jsonInsertLocal with empty
                // text.
                publishProgress(ex.getMessage());
            } catch (IOException e) {
                // Returns whatever text was read before the failure, often empty.
                e.printStackTrace();
            }
            return result;
        }
    }


    /**
     * A title of "Error" gives a one-button dialog that leaves the screen; any other title gives a
     * two-button dialog that offers registration or leaving.
     */
    private void makeErrorAlert(String titulo, String content, String btnTxtP){
        if (titulo.equals("Error"))
            new SimpleDialog.Builder(getActivity()).setTitle(titulo)
                    .setBtnConfirmTextColor("#F49B07")
                    .setContent(content, 3)
                    .setBtnConfirmText(btnTxtP)
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick( SimpleDialog dialog, SimpleDialog.BtnAction which ) {
                            getFragmentManager().popBackStack();
                        }
                    })
                    .show();
        else
            new SimpleDialog.Builder(getActivity()).setTitle(titulo)
                    .setContent(content, 3)
                    .setBtnConfirmText(btnTxtP)
                    .setBtnConfirmTextColor("#F49B07")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction action) {
                            if(loader!=null){
                                loader.cancel();
                            }
                            // Replaces the content of nav_host_fragment with the registration
                            // screen and adds it to the back stack under "REGISTRO", so Back
                            // returns here with the reverse animations.
                            FragmentTransaction fragmentTran = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTran.setCustomAnimations(R.anim.left_in,R.anim.left_out, R.anim.right_in,R.anim.right_out);
                            Fragment fr = new RegistraWifiController();
                            fragmentTran.replace(R.id.nav_host_fragment, fr);
                            fragmentTran.addToBackStack("REGISTRO");
                            fragmentTran.commit();
                        }
                    })
                    .setBtnCancelTextColor("#F49B07")
                    .setBtnCancelText("Cancelar")
                    .onCancel(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction action) {
                            // Cancel closes the dialog and then leaves this screen too.
                            dialog.cancel();
                            getFragmentManager().popBackStack();
                        }
                    })
                    .show();


    }

    /**
     * Builds an application/x-www-form-urlencoded body: each key and value is URL-encoded and
     * joined as key=value with '&' between pairs. For example, accion=consulta and id=E12 give
     * "accion=consulta&id=E12" in map iteration order; an empty map gives "".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    private void jsonInsertLocal(String json){
        // Cancelled first, so the spinner closes on success and on every error path below.
        loader.cancel();
        try{
            JSONObject obj = new JSONObject(json);
            // optJSONArray returns null when "contenido" is missing or not an array;
            // array.length() then throws and the catch shows the generic error.
            JSONArray array = obj.optJSONArray("contenido");

            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                // getString throws JSONException when a key is absent, so each row must carry all
                // five keys or the whole load ends in the error dialog.
                row.getString("status");
                row.getString("usuario1");
                final String contra = row.getString("contra1");
                final String correoS = row.getString("correo1");
                String vigencia = row.getString("fecha_final1");

                // All three values must be non-empty; for example a row with a password and e-mail
                // but an empty fecha_final1 opens the registration dialog. With several rows,
                // later rows overwrite the fields and each incomplete row opens its own dialog.
                if(contra.length()!=0 && correoS.length()!=0 && vigencia.length()!=0){
                    this.contra.setText(contra);
                    this.vigencia.setText(vigencia);
                    btnCopy.setEnabled(true);
                    // The listener captures the local contra, so it copies this row's password
                    // even if the TextView is changed later.
                    btnCopy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipData clipdata = ClipData.newPlainText("text", contra);
                            /*Se utiliza el ClipboardManager para copiar los datos al clipboard.*/
                            ClipboardManager clipboardManager = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboardManager.setPrimaryClip(clipdata);
                            Toast.makeText(getActivity(), "Contraseña copiada al portapapeles", Toast.LENGTH_SHORT).show();
                        }
                    });
                    this.correo.setText(correoS);
                }
                else{
                    // A non-"Error" title selects the two-button dialog whose confirm opens
                    // RegistraWifiController.
                    makeErrorAlert("Falta registro","Por el momento no tienes un usuario y contraseña activa \n"
                            +"Registrate con tus datos para estar activo en Wifi Red Ejemplo \n"
                            +"Recuerda que en Red Ejemplo Universidades estamos para apoyarte.",
                            "Aceptar");
                }
            }

        }catch(Exception e){
            // Covers unparseable or empty JSON, a missing array, missing keys and any other
            // exception from the steps above.
            makeErrorAlert("Error", "No se puede cargar tus datos, intenta de nuevo.", "Aceptar");
        }
    }
}
