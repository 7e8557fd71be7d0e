/*
 * Shows the history of one requirement in a WebView and fetches the service data needed to resume
 * it. onCreateView checks connectivity, restores the requirement number from the arguments, sets
 * up the WebView and starts a Dynamics object with this fragment as its listener; the rest of the
 * work waits for onReady and its key. onReady builds the history URL from the encrypted employee
 * id, loads it, wires the resume button and starts InvocaServicioObtenerDatos. That task POSTs the
 * employee id and requirement number, and jsonInsertLocal stores the service description and ids
 * in fields that the resume button reads only when tapped, so a tap before the reply arrives
 * passes whatever those fields hold then.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultaRequerimientoController extends Fragment implements DynamicsListener {

    /**
     * ticket is the requirement number shown as the title and sent to both services; url keeps the
     * built history address so metodoEjecutar can reload it.
     */
    private String ticket, url;

    private WebView webRemedy;

    private ImageView backButton;

    private Button btnEnviar;

    /**
     * Filled by jsonInsertLocal from the last entry of the reply and handed to
     * ServicioContinuoController; null until then.
     */
    private String id_servicio, id_requerimiento_calbevan, descripcion_servicio;

    private TextView reqTitle;


    private LoginModel loginData;

    public ConsultaRequerimientoController(){
    }

    /**
     * The ticket is also kept in the arguments, from which onCreateView takes it back when the
     * system recreates this fragment through the no-argument constructor.
     */
    public ConsultaRequerimientoController(String folio){
        ticket = folio;
        Bundle arguments = new Bundle();
        arguments.putString("ticket", folio);
        setArguments(arguments);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_consulta_requerimiento_controller, container, false);

        // Without a connection the fragment shows a toast, removes itself from the back stack and
        // returns the bare view; no listeners are set and Dynamics is never started, so onReady
        // does not run.
        if(!CheckConnection.getConection(getActivity()))
        {
            Toast toast2 =
                    Toast.makeText(getActivity(),
                            "Se requiere conexión a internet para continuar", Toast.LENGTH_LONG);
            toast2.show();
            getFragmentManager().popBackStack();
            return view;
        }

        // When the fragment is recreated through the no-argument constructor, the ticket is only
        // available from the arguments.
        if (getArguments() != null) ticket = getArguments().getString("ticket");
        btnEnviar = (Button) view.findViewById(R.id.btnEnviar);
        reqTitle = (TextView) view.findViewById(R.id.reqTitle);
        reqTitle.setText(ticket);
        backButton = (ImageView) view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        // loginData must be set before Dynamics starts, because onReady and the background task
        // both read the employee number from it.
        loginData = Login.getInstance(getActivity()).getLogin();



        webRemedy = view.findViewById(R.id.webRemedy);

        // An initial scale of 1 with a wide viewport and overview mode opens the page zoomed out
        // to its full width.
        webRemedy.setInitialScale(1);
        webRemedy.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webRemedy.getSettings().setJavaScriptEnabled(true);
        webRemedy.getSettings().setUseWideViewPort(true);
        webRemedy.getSettings().setLoadWithOverviewMode(true);
        // The listener is assigned before run so that onReady can be called back on this fragment;
        // loading the page and requesting the data both wait for that key.
        Dynamics dynamics = new Dynamics();
        dynamics.listener = ConsultaRequerimientoController.this;
        dynamics.run();

        return view;
    }

    @Override
    public void onReady(String key) {
        // The id in the URL is "E" plus the employee number, encrypted with the key from Dynamics
        // and then URL-encoded so it can stand in the query string.
        String encrypted = null;
        try {
            encrypted = Crypto.AES_Encode("E"+loginData.getNumero_emplid(), key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String data = null;
        try {
            data = URLEncoder.encode(encrypted, "utf-8");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
        // Also kept in the url field, since metodoEjecutar reloads it.
        url = "https://apps.university.example/portal/webservicenew/remedy/remedy_consulta_historial.php?id=" + data + "&req=" + ticket + "&valor=" + loginData.getNombre();

        webRemedy.loadUrl(url);

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast2 =
                        Toast.makeText(getActivity(),
                                "Retomando requerimiento...", Toast.LENGTH_SHORT);

                // Replaces the content of nav_host_fragment; the four animations cover enter and
                // exit plus the reverse pair on back, and the back-stack entry lets Back return to
                // this history view.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                fragmentTransaction.replace(R.id.nav_host_fragment, new ServicioContinuoController(ticket, descripcion_servicio, id_servicio, id_requerimiento_calbevan));
                fragmentTransaction.addToBackStack("REQUERIMIENTO");
                fragmentTransaction.commit();
                toast2.show();
            }
        });

        // Started only after the button is wired; its result fills the fields that button reads.
        new InvocaServicioObtenerDatos().execute();
    }

    /**
     * Schedules metodoEjecutar on a Handler bound to the calling thread's looper every 600000 ms,
     * that is every 10 minutes, with the first run 10 minutes after the call; the Runnable
     * re-posts itself after each run, so the cycle keeps going while that looper runs.
     */
    private void ejecutar(){
        final Handler handler = new Handler();
        //La tarea a ejecutar en cada intervalo sera el llamado al método que queremos
        //ejecutar recurrentemente
        final Runnable r = new Runnable() {
            public void run() {
                metodoEjecutar();
                //Una vez ejecutado el código esperara el tiempo indicado en el "postDelayed" y se volverá a llamar ella misma
                handler.postDelayed(this, 600000);
            }
        };
        handler.postDelayed(r, 600000);
    }

    /**
     * Reapplies the same WebView settings as onCreateView and reloads url, which is only set once
     * onReady has run.
     */
    private void metodoEjecutar() {
        webRemedy.setInitialScale(1);
        webRemedy.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webRemedy.getSettings().setJavaScriptEnabled(true);
        webRemedy.getSettings().setUseWideViewPort(true);
        webRemedy.getSettings().setLoadWithOverviewMode(true);
        webRemedy.loadUrl(url);
    }

    /**
     * Joins the entries as key=value pairs separated by "&", each key and value URL-encoded as
     * UTF-8, e.g. id=E123&req=456; the order follows HashMap iteration, and an empty map yields an
     * empty string.
     */
    private String getPostDataString(HashMap<String, String> params) throws
            UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * doInBackground returns null on any non-200 response or exception; new JSONObject then
     * throws, and the catch below shows the error toast. An empty reply shows "Conversación lista".
     */
    private void jsonInsertLocal(String json) {
        if (json != null && json.length() == 0) {
            Toast toast2 =
                    Toast.makeText(getActivity(),
                            "Conversación lista", Toast.LENGTH_LONG);
            toast2.show();

        } else {
            try {

                JSONObject jsonObject = new JSONObject(json);
                // optJSONArray gives null when "contenido" is missing or not an array;
                // datos.length() then throws and the catch shows the error toast.
                JSONArray datos = jsonObject.optJSONArray("contenido");

                // Each entry overwrites the three fields, so only the last one counts; an empty
                // array leaves them unchanged and still shows "Listo".
                for (int i = 0; i < (datos.length()); i++)
                {
                    JSONObject get = datos.getJSONObject(i);

                    descripcion_servicio =  get.getString("descripcion_servicio");
                    id_servicio =  get.getString("id_servicio");
                    id_requerimiento_calbevan =  get.getString("id_requerimiento_calbevan");
                }

                Toast toast2 =
                        Toast.makeText(getActivity(),
                                "Listo", Toast.LENGTH_SHORT);
                toast2.show();

            } catch (Exception e) {
                Toast toast2 =
                        Toast.makeText(getActivity(),
                                "No se puede cargar tus datos, intenta de nuevo", Toast.LENGTH_LONG);
                toast2.show();
            }
        }
    }

    /**
     * Runs the POST request off the main thread; onPostExecute gets the body, or null, back on the
     * main thread.
     */
    private class InvocaServicioObtenerDatos extends AsyncTask<String, String, String> {

        @Override
        protected void onPostExecute(String result) {
            // Once the user has left the screen there is no activity for the toasts.
            if (!isAdded()) return;
            jsonInsertLocal(result);
        }

        @Override
        protected String doInBackground(String... params) {

            String data = null;

            // Enviando parametros para ejecutar consulta
            HashMap<String, String> parametrosPost = new HashMap<>();
            // Here id is "E" plus the employee number as plain text, sent as a form field together
            // with the requirement number.
            parametrosPost.put("id","E"+loginData.getNumero_emplid());
            parametrosPost.put("req", ticket);

            try {
                URL url = new URL("https://apps.university.example/portal/webservicenew/remedy/remedy_consulta_unica.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The connect and read limits are 15 s each. A timeout falls into the catch below
                // and yields null.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Writing to the output stream sends the encoded parameters as the request body;
                // getResponseCode below then waits for the reply status.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(parametrosPost));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    // readLine strips line breaks, so the lines are joined without separators.
                    while ((line = in.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    in.close();

                    data = sb.toString();
                    return data;
                }
            } catch (Exception ignored) {}
            // Still null unless a 200 response was read.
            return data;
        }
    }
}
