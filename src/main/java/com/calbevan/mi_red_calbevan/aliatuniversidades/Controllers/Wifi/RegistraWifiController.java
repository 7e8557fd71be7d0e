/*
 * Runs the screen where a signed-in user registers for campus Wi-Fi access. Without a network
 * connection it leaves at once. Otherwise it fills in the fixed user id from the stored login,
 * shows a loader and posts a "checar" request. If the server reports an active registration, a
 * dialog offers to open AccessoWifiController instead. Pressing the button validates the password
 * and e-mail, then hands control to Dynamics with this fragment as listener; onReady receives a
 * token, and the "registra" request is sent with three fields AES-encoded under that token.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Wifi;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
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

public class RegistraWifiController extends Fragment implements DynamicsListener {

    private TextView txtUser, txtMail, txtPass, txtError;
    private Button btnCreateAccess;
    private ImageView imageView;
    private final String ACCION = "registra";
    /**
     * correo, contra and token are filled by the click handler and onReady before
     * InvocarServicioRegistroWifi runs, and that task reads them on its background thread; data5
     * comes from Wherebouts in buildRequest.
     */
    private String correo, id, contra, token, data1, data5;
    /**
     * Written by jsonLocal for each array element and kept across replies, so status stays null
     * until some reply sets it.
     */
    private String message, status;
    private LoginModel loginData;
    private Dynamics d = new Dynamics();
    /**
     * Shown while the "checar" request runs; cancelled when its reply is handled or when either
     * dialog button is pressed.
     */
    private SimpleArcDialog loader = null;
    private String emailPattern = "[a-zA-Z0-9._-]+@[a-z0-9-]+(\\.[a-z0-9-]+)+";
    private boolean X = true;

    public RegistraWifiController() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_registra_wifi_controller, container, false);
        // Without a connection the fragment pops itself off the back stack and returns the bare
        // view before any view is looked up, so no listener is attached and no request is sent.
        if(!CheckConnection.getConection(this.getActivity())) {
            Toast.makeText(getActivity(), "Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
            return view;
        }
        X = true;
        loginData = Login.getInstance(getActivity()).getLogin();
        txtUser = (TextView) view.findViewById(R.id.txtUser);
        txtMail = (TextView) view.findViewById(R.id.txtMail);
        txtPass = (TextView) view.findViewById(R.id.txtPassW);
        btnCreateAccess = (Button) view.findViewById(R.id.btnAcceso);
        txtError = (TextView) view.findViewById(R.id.txtError);
        imageView = (ImageView) view.findViewById(R.id.backButton);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = getView().getRootView();
                MainActivity.hideKeyboard(getActivity(), v);
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
            }
        });


        // The id is "E" followed by the employee number, e.g. 12345 gives "E12345". It is disabled
        // so buildRequest can read it back as the id for registration, the same form the check
        // request builds itself.
        txtUser.setText("E"+loginData.getNumero_emplid());
        txtUser.setEnabled(false);

        loader = App.getLoader(getActivity());
        loader.show();
        // The check request starts before buildRequest, so it runs in the background while the
        // button listener is installed, and its reply arrives later on the main thread.
        new InvocarServicioCheckWifi().execute();
        buildRequest();
        return view;
    }

    private void buildRequest(){
        id = txtUser.getText().toString();
        // An empty result from getData5 triggers a second lookup through getStringData5, and the
        // password field is enabled in that case.
        data5 = Wherebouts.getData5(getContext(), getActivity());
        if(data5.equals("")){
            String[] stringData5 = Wherebouts.getStringData5(getContext());
            data5 = Wherebouts.getData5(getContext(), stringData5);
            txtPass.setEnabled(true);
        }

        btnCreateAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: password length, empty e-mail, e-mail format. Only the
                // first failure is shown, so a 7-character password is reported even when the
                // e-mail is also blank.
                if(txtPass.getText().length() < 8){
                    txtError.setText("La contraseña no es válida\n" +
                            "Para continuar con tu registro asegurate de que tu contraseña sea de al menos 8 dígitos");
                }else{
                    if(txtMail.getText().toString().isEmpty()){
                        txtError.setText("El campo de e-mail esta vacío\n" +
                                "Para continuar con tu registro asegurate de escribir un e-mail");
                    }else{
                        // Only the trimmed text has to match the pattern, but correo keeps the
                        // text as typed.
                        if(txtMail.getText().toString().trim().matches(emailPattern)){
                            txtError.setText("");
                            correo = txtMail.getText().toString();
                            Toast.makeText(getActivity(), "Iniciando registro...",
                                    Toast.LENGTH_SHORT).show();
                            // Registration is not sent here. The fragment becomes Dynamics'
                            // listener, and the request starts from onReady once a token is
                            // delivered.
                            d.listener = RegistraWifiController.this;
                            d.run();
                        }else {
                            txtError.setText("El e-mail no es válido\n" +
                                    "Para continuar con tu registro asegurate de que tu e-mail tenga el formato correcto");
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the "registra" POST with the user id, e-mail, password and the token-encoded fields.
     * It returns the reply body, or an empty string when the status is not 200 or an encoding or
     * crypto step throws.
     */
    private class InvocarServicioRegistroWifi extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            String text = "";
            HttpURLConnection connection = null;

            try {
                String data1Crypto = "";

                // The field data1 keeps the plain concatenation of employee number and
                // institution; the locals declared below shadow data1 and data5 with their encoded
                // forms.
                data1 = loginData.getNumero_emplid()+loginData.getMiInstitucion();

                data1Crypto = Crypto.AES_Encode(data1,token);

                String data5Crypto = Crypto.AES_Encode(data5,token);

                String data1 = URLEncoder.encode(data1Crypto, "utf-8");
                String data5 = URLEncoder.encode(data5Crypto, "utf-8");
                // Each of these values is URL-encoded here and again in getPostDataString, so
                // these three parameters reach the server encoded twice.
                String data4 = URLEncoder.encode(Crypto.AES_Encode("android", token), "utf-8");

                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("accion", ACCION);
                postDataParams.put("id", id);
                postDataParams.put("correo", correo);
                postDataParams.put("contra", contra);
                postDataParams.put("data1", data1);
                postDataParams.put("data4", data4);
                postDataParams.put("data5", data5);

                // Network and I/O failures are caught by the inner catch and leave text as it was,
                // possibly partly read. Encoding and crypto failures reach the outer catches and
                // leave text empty.
                try {
                    URL url = new URL("https://apps.campus.example/webservice/wifi/wifi.php");
                    connection = (HttpURLConnection)url.openConnection();
                    // Both connect and read give up after 15000 ms, i.e. 15 seconds.
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getPostDataString(postDataParams));

                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode=connection.getResponseCode();

                    // Any status other than 200 yields an empty body, which the reply handlers
                    // turn into their generic error because an empty string is not valid JSON.
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        BufferedReader br=new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        String line="";
                        while((line = br.readLine()) != null) {
                            text+=line;
                        }
                    } else {
                        text="";
                    }
                } catch (Exception e){
                }
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e1) {
                e1.printStackTrace();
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
            return text;
        }

        @Override
        protected void onPostExecute(String s) {
            // A fragment left before the reply has no view to update.
            if (!isAdded()) return;
            jsonInsertLocal(s);
        }
    }

    /**
     * Handles the "checar" reply. The loader is cancelled first so it closes whatever the outcome;
     * then status "1" from the last array element opens the dialog, and any other status leaves
     * the form as it is.
     */
    private void jsonLocal(String s){
        if(loader != null)
            loader.cancel();
        try{
            JSONObject reader = new JSONObject(s);

            JSONArray contenido = reader.optJSONArray("contenido");

            // Each element overwrites status and message, so the last element of "contenido"
            // decides the outcome.
            for(int i = 0; i<contenido.length(); i++){
                JSONObject objeto = contenido.getJSONObject(i);

                status = objeto.getString("status");
                message = objeto.getString("message");
            }

            // If the reply is empty, lacks "contenido", or has an empty array while status is
            // still null, an exception is thrown here or above and caught below, and the generic
            // error is shown.
            if(status.equals("1")){
                makeErrorAlert("Verificación Campus Wifi",
                        "Hemos detectado\n" +
                                "que tienes un registro activo.\n" +
                                "¿Te gustaría consultarlo?", "Sí, Vamos");
            }
        }catch (Exception e){
            txtError.setText("No se puede cargar tus datos, intenta de nuevo");
        }
    }

    /**
     * Handles the "registra" reply. Each element's message is written into txtError in turn, so
     * the last one stays visible. status is read but not used, and a missing status or message key
     * still throws and shows the generic error.
     */
    private void jsonInsertLocal(String s){
        MainActivity.hideKeyboard(getActivity(), getView().getRootView());
        try{
            JSONObject reader = new JSONObject(s);

            JSONArray contenido = reader.optJSONArray("contenido");

            for(int i = 0; i<contenido.length(); i++){
                JSONObject objeto = contenido.getJSONObject(i);

                objeto.getString("status");
                String message = objeto.getString("message");

                txtError.setText(message);

            }
        }catch (Exception e){
            txtError.setText("No se puede cargar tus datos, intenta de nuevo");
        }
    }

    /**
     * Builds a two-button dialog. Confirm swaps this screen for AccessoWifiController on
     * nav_host_fragment and keeps the swap on the back stack under "ACCESSOW", so back returns
     * here. Cancel pops this fragment off the back stack.
     */
    private void makeErrorAlert(String title, String content, String textoDialogo){
        new SimpleDialog.Builder(getActivity())
                .setTitle(title)
                .setContent(content, 3)
                .setBtnConfirmText(textoDialogo)
                .setBtnConfirmTextColor("#F49B07")
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {

                        if (loader != null)
                            loader.cancel();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        // The four animations are enter, exit, pop-enter and pop-exit, so the
                        // second pair plays when the user goes back.
                        ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                        ft.replace(R.id.nav_host_fragment, new AccessoWifiController());
                        ft.addToBackStack("ACCESSOW");
                        ft.commit();
                    }
                })
                .setBtnCancelText("Cancelar")
                .setBtnCancelTextColor("#F49B07")
                .onCancel(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction which) {
                        dialog.cancel();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        if (loader != null)
                            loader.cancel();
                        fm.popBackStack();
                    }
                })
                .show();
    }

    /**
     * Builds a form-style body: each key and value URL-encoded as UTF-8 and written as key=value
     * pairs joined by "&". Pairs follow HashMap iteration order, not insertion order, e.g.
     * accion=checar and id=E12345 may come out as "id=E12345&accion=checar".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair except the first, so the body never ends with
            // "&".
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

    /**
     * Reached after the click handler makes this fragment Dynamics' listener. The password is read
     * now, not at click time, and the token is kept so the background task can encode with it.
     */
    @Override
    public void onReady(String token) {
        contra = txtPass.getText().toString();
        this.token = token;
        new InvocarServicioRegistroWifi().execute();
    }

    /**
     * Asks the server, with accion "checar" and the "E"-prefixed id, whether a registration
     * already exists; failures and non-200 replies yield an empty string.
     */
    private class InvocarServicioCheckWifi extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            String text = "";
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("accion", "checar");
            postDataParams.put("id", "E"+loginData.getNumero_emplid());

            try {
                URL url = new URL("https://apps.campus.example/webservice/wifi/wifi.php");
                connection = (HttpURLConnection)url.openConnection();
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");


                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode=connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader br=new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line="";
                    while((line = br.readLine()) != null) {
                        text+=line;
                    }
                }
                else {
                    text="";
                }
            } catch (Exception e) {
            }
            return text;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, where jsonLocal cancels the loader shown in onCreateView.
            jsonLocal(s);
        }
    }
}
