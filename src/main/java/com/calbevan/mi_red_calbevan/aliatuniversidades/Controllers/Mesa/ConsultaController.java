/*
 * Lists the current user's support tickets fetched from a remote service. onCreateView returns
 * early when there is no connection. Otherwise it shows a loader, reads the login and calls
 * initConsulta, which resolves data5 and starts Dynamics. onReady stores the token and runs
 * InvocaServicioObtenerDatos, which POSTs an encrypted form on a background thread and passes the
 * reply text to jsonInsertLocal on the main thread. jsonInsertLocal fills the RecyclerView or
 * shows a SimpleDialog, and in either case cancels the loader.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ConsultaAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.TicketModel;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultaController extends Fragment implements DynamicsListener {

    private ImageView imageView;
    private RecyclerView rv_consulta;
    /**
     * Shown in onCreateView before any network work. It is cancelled at the end of jsonInsertLocal
     * or when an error dialog is confirmed.
     */
    private SimpleArcDialog loader = null;
    /**
     * Created in onCreateView before the request starts. jsonInsertLocal only appends to it, so it
     * must not be null by then.
     */
    private ArrayList<TicketModel> tickets = null;
    private String data1;
    private LoginModel loginData;
    /**
     * Set in onReady and read by the background task, so it must be stored before the task
     * executes.
     */
    private String token;

    private String data5 = "";
    private boolean x = true;

    public ConsultaController(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consulta_controller, container, false);

        // When offline, a toast is shown and the screen is popped. initConsulta never runs, so no
        // loader is shown and no request is made.
        if(!CheckConnection.getConection(getActivity())) {
            Toast.makeText(getActivity(), "Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            getFragmentManager().popBackStack();
            return view;
        }
        loader = App.getLoader(getActivity());
        loader.show();
        tickets = new ArrayList<>();
        loginData = Login.getInstance(getActivity()).getLogin();
        if(!CheckConnection.getConection(getActivity())){
            getFragmentManager().popBackStack();
        }
        imageView = view.findViewById(R.id.backButton);
        rv_consulta = view.findViewById(R.id.rv_consulta);

        // Runs after the view lookups because initConsulta wires imageView.
        this.initConsulta();

        return view;
    }


    private void initConsulta(){
        x = true;
        this.data5 = "";
        // An empty value falls back to the stored user data. data5 must be set before
        // Dynamics starts, because the background task encrypts it.
        this.data5 = Wherebouts.getData5(getContext(), getActivity());

        if(this.data5.equals("")){
            String []userData = Wherebouts.getStringData5(getContext());
            this.data5 = Wherebouts.getData5(getContext(), userData);
        }

        // Dynamics starts only after data5 is final, since onReady launches the task that encrypts
        // it.
        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onReady(String token){
        // Stored in the field before execute, because doInBackground reads this.token.
        this.token = token;
        InvocaServicioObtenerDatos servicio = new InvocaServicioObtenerDatos();
        servicio.execute();
    }

    /**
     * Performs the POST off the main thread and hands the collected body to onPostExecute, which
     * runs on the main thread.
     */
    private class InvocaServicioObtenerDatos extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            String respuesta = "";

            HashMap<String, String> hashItem = new HashMap<>();

            try {
                // Rebuilt on every run from the login data captured in onCreateView.
                data1 = loginData.getNumero_emplid() + loginData.getMiInstitucion();
                String dataEncoded1 = Crypto.AES_Encode(data1, token);
                String dataEncoded5 = Crypto.AES_Encode(data5, token);

                // These values are URL-encoded again by getPostDataString, so after the server
                // decodes the form it still holds the once-encoded cipher text.
                String dataEncoded1_Encoded = URLEncoder.encode(dataEncoded1, "utf-8");
                String dataEncoded5_Encoded = URLEncoder.encode(dataEncoded5, "utf-8");

                // The id is "E" followed by the employee number, for example "12345" giving
                // "E12345", and it is sent unencrypted.
                hashItem.put("id", "E" + loginData.getNumero_emplid());
                hashItem.put("data1", dataEncoded1_Encoded);
                hashItem.put("data5", dataEncoded5_Encoded);

                URL url1 = new URL("https://apps.universidad.example/miredalumnos/webservicenew/remedy/remedy_consulta.php");
                HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                // Both the connect and read timeouts are 15000 ms (15 seconds). A timeout throws
                // and ends in the catch below.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                // The body is written and its stream closed before getResponseCode, which is what
                // completes the request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String post = getPostDataString(hashItem);
                writer.write(post);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                // Any status other than 200 leaves respuesta empty, which jsonInsertLocal treats
                // the same as a failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        // Lines are joined without separators, which is harmless for a JSON body.
                        respuesta += inputLine;
                    }
                }
            } catch (Exception e) {
                // The empty reply makes jsonInsertLocal show the connection error on the main thread.
            }
            return respuesta;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so jsonInsertLocal may touch views and open dialogs.
            jsonInsertLocal(result);

        }
    }
    /**
     * Encodes each key and value as UTF-8 form text and joins the pairs with "&". For example,
     * {"id":"E1"} becomes "id=E1", and an empty map gives "". HashMap has no fixed iteration
     * order, so the order of the fields can vary.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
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
        try{
            // An empty or non-JSON reply throws here and ends in the connection error alert.
            JSONObject mainObj = new JSONObject(json);
            // optJSONArray returns null when "contenido" is missing or is not an array. The
            // length() call then throws, and that is also reported as a connection error.
            JSONArray contenido = mainObj.optJSONArray("contenido");

            for (int i = 0; i < contenido.length(); i++) {
                JSONObject obj = contenido.getJSONObject(i);
                // getString throws if a key is missing, which aborts the whole parse into the
                // error alert.
                String ticket = obj.getString("ticket");
                String servicio = obj.getString("servicio");
                String estado = obj.getString("estado");
                String fecha = obj.getString("fecha");

                // An empty ticket, servicio or estado rejects a row. An empty fecha rejects only
                // the first row (i = 0): row 0 with fecha "" shows the alert, while row 1 with
                // fecha "" is added. Each rejected row opens its own dialog.
                if(ticket.length() == 0 || servicio.length() == 0 || estado.length() == 0 || (fecha.length() == 0 && i < 1)){
                    makeErrorAlert("No se encontraron tickets", "Por el momento el usuario no tiene tickets.", "Aceptar");
                }else{
                    tickets.add(new TicketModel(ticket, servicio, estado, fecha));
                }
            }
            // The adapter is attached only when at least one row was accepted; otherwise the list
            // stays empty.
            if(tickets.size() > 0){
                ConsultaAdapter consultaAdapter = new ConsultaAdapter(getActivity(), tickets);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                // This second manager is used only to read the default orientation for the divider
                // decoration.
                LinearLayoutManager lManager = new LinearLayoutManager(getActivity());
                DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(rv_consulta.getContext(), lManager.getOrientation());
                rv_consulta.addItemDecoration(mDividerItemDecoration);
                rv_consulta.setLayoutManager(layoutManager);

                rv_consulta.setAdapter(consultaAdapter);
            }
        }catch (Exception e){
            makeErrorAlert("Error", "Error de conexión.", "Aceptar");
        }
        // The loader is cancelled whether parsing succeeded or failed.
        if(loader != null){
            loader.cancel();
        }
    }

    /**
     * Confirming the dialog pops this screen and cancels the loader in case it is still showing.
     */
    private void makeErrorAlert(String title, String message, String button){
        new SimpleDialog.Builder(getActivity())
                .setTitle(title)
                .setBtnConfirmTextColor("#F49B07")
                .setContent(message, 3)
                .setBtnConfirmText(button)
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                        getFragmentManager().popBackStack();
                        if(loader != null){
                            loader.cancel();
                        }
                    }
                })
                .show();
    }
}
