/*
 * Shows the signed-in student's academic history as a list of subjects, with a spinner to switch
 * careers. onCreateView checks the connection, binds the views, shows a loader, resolves the data5
 * location value and starts a Dynamics run with this fragment as listener. onReady, the
 * DynamicsListener callback, encrypts the student id, the platform and data5 with the key it
 * receives, then sends a GET request. A successful reply goes to checkResponse, which sets up the
 * career chooser on first use, sets the footer and builds the list. Choosing another career sets
 * data3 and repeats the request, and makeErrorAlert shows server alerts and failures, with buttons
 * that also dismiss the shared loader.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.HistorialAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.PagoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.AcademicHistoricalAssinature;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.AcademicSelect;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.brouding.simpledialog.SimpleDialog;
import com.leo.simplearcloader.SimpleArcDialog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class HistorialController extends Fragment implements DynamicsListener {

    //UI
    private RecyclerView rv_historial;
    private ImageView imageView;
    private TextView disclaimer;
    private Spinner spCarreras;

    private Login login;
    private LoginModel loginData;
    /**
     * Subjects parsed from the latest processed reply. They are replaced on each reply and handed
     * to a new HistorialAdapter.
     */
    private ArrayList<AcademicHistoricalAssinature> subjects = new ArrayList<>();
    /**
     * Career options from the reply's "select" object. Spinner position i maps to carrers.get(i),
     * whose value becomes data3.
     */
    private ArrayList<AcademicSelect> carrers = new ArrayList<>();
    private ArrayList<String> careersLabels = new ArrayList<>();
    /**
     * Ensures the spinner adapter and listener are installed once per view. It is reset in
     * onCreateView.
     */
    private boolean careersChooserInit = false;
    /**
     * Spinner position last acted on. It starts at 0, so the selection callback for the first item
     * does not send a second request.
     */
    private int careersCurrentPosition = 0;

    private SimpleArcDialog loader = null;
    /**
     * Value of the chosen career, sent as data3. It stays null until the user picks a different
     * career, so the first request leaves data3 out.
     */
    private String data3 = null;

    /**
     * Location-derived value from Wherebouts. It is encrypted with the key and sent as data5 on
     * every request.
     */
    private String data5 = "";
    private boolean x =true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_historial_controller, container, false);
        // Without a connection the screen is left after the toast, before any view setup or
        // request.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(),"Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
            return root;
        }
        // These are reset here because the fragment instance can get a new view. Without the
        // reset, the chooser would not be bound to the new spinner and the last chosen career
        // would be requested again.
        careersChooserInit = false;
        careersLabels = new ArrayList<>();
        data3 = null;
        login = Login.getInstance(getActivity());
        loginData = login.getLogin();
        imageView = root.findViewById(R.id.backButton);
        spCarreras = root.findViewById(R.id.carrerChoser);
        rv_historial = root.findViewById(R.id.rv_historial);
        disclaimer = root.findViewById(R.id.txtDisclaimer);

        // Kept in a field because setHistoricalTable and the alert buttons cancel it, and a career
        // change replaces it.
        loader = App.getLoader(getActivity());
        loader.show();
        initHistorial();

        x = true;
        data5 = "";


        data5 = Wherebouts.getData5(getContext(),getActivity());

        // si data5 está vacio
        if (data5.equals("")){
            String localization[]=Wherebouts.getStringData5(getContext());

            data5 = Wherebouts.getData5(getContext(),localization);
        }



        // data5 is resolved above so that it is ready when onReady reads it to build the request.
        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();
        return root;
    }

    private void initHistorial() {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Binds careersLabels to the spinner. A selection that differs from careersCurrentPosition
     * stores the new position, takes data3 from the matching career, and starts a new Dynamics run
     * behind a fresh loader. Example: with positions 0 to 2, picking 2 sets data3 to
     * carrers.get(2).getValue() and reloads the list for that career.
     */
    private void initCareerChooser(){
        careersChooserInit = true;
        careersCurrentPosition = 0;
        ArrayAdapter adapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                careersLabels
        );
        spCarreras.setAdapter(adapter);
        spCarreras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Re-selecting the current item does nothing. This includes the callback the
                // spinner fires for position 0 when the adapter is first set.
                if (careersCurrentPosition == i){
                    // Do Nothing
                    return;
                }else{
                    careersCurrentPosition = i;
                    data3 = carrers.get(i).getValue();
                    loader = App.getLoader(getActivity());
                    loader.show();
                    Dynamics dynamics = new Dynamics();
                    dynamics.listener = HistorialController.this;
                    dynamics.run();

                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void checkResponse(JSONObject response){
        try{
            // Only a reply that carries an "alert" object is processed; any other reply leaves the
            // list and chooser untouched. The alert dialog is shown only when both its title and
            // message are non-empty.
            if (response.has("alert")) {
                JSONObject alert = response.getJSONObject("alert");
                String message = alert.optString("message");
                String title = alert.optString("title");
                if (!message.equals("") && !title.equals(""))
                    makeErrorAlert(title, message);
                // Careers are re-parsed on every reply, but the spinner is set up only on the
                // first one.
                carrers = AcademicSelect.parse(response.optJSONObject("select"));
                careersLabels = AcademicSelect.getLabels(carrers);
                if (!careersChooserInit) {
                    initCareerChooser();
                }
                JSONObject table = response.optJSONObject("table");
                disclaimer.setText(table.optString("footer"));
                subjects = AcademicHistoricalAssinature.parseAsinatures(response);
                // An empty subject list still produces an empty list after the warning. The
                // warning's title lacks "Importante", so its Confirmar button leaves this screen.
                if (subjects.size() == 0){
                    makeErrorAlert("No hay información que mostrar","Por el momento no tienes materias cargadas.");
                }
                setHistoricalTable();
            }
        }catch (JSONException e){
            // A JSON error is only logged.
            e.printStackTrace();

        }
    }

    /**
     * Builds a new adapter and layout manager on each reply, replacing the previous list, then
     * cancels the loader once the list is in place.
     */
    private void setHistoricalTable() {
        HistorialAdapter adapter = new HistorialAdapter(subjects);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        rv_historial.setLayoutManager(manager);
        rv_historial.setAdapter(adapter);
        if (loader != null) {
            loader.cancel();
        }

    }

    /**
     * The dialog type depends on the title. A title containing "Importante" gets two buttons:
     * Pagar opens PagoController under the tag PAGOLINEA, and Aceptar just closes. Any other title
     * gets a single Confirmar button that closes the dialog and pops the back stack. Example:
     * onError passes an empty title, so the user sees Confirmar and goes back to the previous
     * screen.
     */
    private void makeErrorAlert(String title, String message){
        // Captured by the button callbacks, which run after this method has returned.
        FragmentManager fm = getFragmentManager();
        if (title.contains("Importante")) {
            new SimpleDialog.Builder(getActivity())
                    .setTitle(title)
                    .setContent(message, 3)
                    .setBtnConfirmTextColor("#FF9C00")
                    .setBtnConfirmText("Pagar")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                            FragmentChanger.changeFragment("PAGOLINEA", new PagoController(), fm);
                            simpleDialog.cancel();
                            loader.cancel();
                        }
                    })
                    .setBtnCancelTextColor("#FF9C00")
                    .setBtnCancelText("Aceptar")
                    .onCancel(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                            simpleDialog.cancel();
                            loader.cancel();
                        }
                    })
                    .show();
        }else{
            new SimpleDialog.Builder(getActivity())
                    .setTitle(title)
                    .setContent(message, 3)
                    .setBtnConfirmTextColor("#FF9C00")
                    .setBtnConfirmText("Confirmar")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                            simpleDialog.cancel();
                            fm.popBackStack();
                            loader.cancel();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onReady(String key) {
        // The plain student key is the employee id followed directly by the institution. It is
        // encrypted with the key passed to onReady, as are the platform name "android" and data5.
        String student = loginData.getNumero_emplid() + loginData.getMiInstitucion();

        try{

            student = Crypto.AES_Encode(student, key);

            String app = Crypto.AES_Encode("android", key);


            ReSTClient client = new ReSTClient("https://api.campus.example/alumnos/webservicenew/webservicematerias.php");
            ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
            request.addHeader("Accept","application/json");
            request.addHeader("Content-Type","application/json");
            request.addParameter("data1", student);
            request.addParameter("data4", app);
            request.addParameter("data5", Crypto.AES_Encode(data5, key));// data5 se agrega a la peticion de los webservices
            // data3 is sent as the raw career value, and only after the user has changed career.
            if (data3 != null){
                request.addParameter("data3", data3);
            }
            client.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {
                    // The reply can arrive after the fragment is detached. Its activity and views
                    // are then gone, so the result is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    JSONObject data = JsonBuilder.stringToJson(response.body);
                    checkResponse(data);
                }

                @Override
                public void onError(ReSTResponse response) {
                    if (!isAdded()) {
                        return;
                    }
                    makeErrorAlert("","El historial académico aún no está disponible, intenta más tarde");

                }
            });
        }catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException |
                BadPaddingException e){
            // If encryption fails, the error is only logged and no request is sent.
            e.printStackTrace();
        }
    }

}
