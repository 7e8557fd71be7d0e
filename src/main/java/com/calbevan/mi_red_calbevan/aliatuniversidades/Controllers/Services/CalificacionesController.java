/*
 * Shows the student's grades for the selected career in a list, with a spinner to switch careers
 * and a dialog that can lead to the online payment screen. onCreateView checks connectivity,
 * resets state, reads the login, shows a loader, resolves data5 and runs Dynamics with this
 * fragment as listener. onReady sends an encrypted GET request, and checkResponse reads the
 * evaluation status and the response's alert to decide whether to show grades, an alert or both.
 * Picking another career stores its value in data3, reloads through Dynamics and passes data3 to
 * the grades adapter.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.GradesAdapter;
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
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.AcademicSelect;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.GradesAssinature;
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

public class CalificacionesController extends Fragment implements DynamicsListener {

    private ImageView imageView;

    /**
     * Read in onCreateView before the request starts, so onReady always finds loginData set.
     */
    private Login login;
    private LoginModel loginData;

    /**
     * Null until the first table is drawn; a career change passes the new data3 to it.
     */
    private GradesAdapter adapter = null;

    private ListView rv_calificaciones;

    private ArrayList<GradesAssinature> subjects = new ArrayList<>();

    /**
     * Parallel lists: the label at index i describes careers.get(i), and the spinner position
     * indexes both.
     */
    private ArrayList<AcademicSelect> careers = new ArrayList<>();
    private ArrayList<String> careersLabels = new ArrayList<>();

    /**
     * Set once the spinner is built; later responses still re-parse the career lists but leave the
     * spinner as it is.
     */
    private boolean careersChooserInit = false;

    /**
     * Set by setEvaluationStatus; when the response carries an alert, it decides whether grades
     * are shown beneath that alert.
     */
    private boolean evaluationActive = false;

    private int careersCurrentPosition = 0;

    private Spinner spCarreras;

    private SimpleArcDialog loader = null;

    /**
     * Value of the career switched to; null until then and only sent when set.
     */
    private String data3 = null;
    private TextView disclaimer;
    private String data5 = "";




    public CalificacionesController() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private boolean x=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View root = inflater.inflate(R.layout.fragment_calificaciones_controller, container, false);
        // Without a connection the toast shows and this screen is left before any field is bound.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(), "Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
            return root;
        }
        x=true;
        // Reset so a view re-created on the same instance rebuilds the spinner and first loads
        // with no career chosen.
        careersChooserInit = false;
        data3 = null;

        login  = Login.getInstance(getActivity());
        loginData = login.getLogin();

        imageView = root.findViewById(R.id.backButton);
        spCarreras = root.findViewById(R.id.spCalificaciones);
        rv_calificaciones = root.findViewById(R.id.rv_calificaciones);
        disclaimer = root.findViewById(R.id.txtDisclaimer);
        loader = App.getLoader(getActivity());
        loader.show();
        // An empty result falls back to the stored localization strings from getStringData5.
        data5 = Wherebouts.getData5(getContext(), getActivity());
        if (data5.equals("")) {
            String[] localization = Wherebouts.getStringData5(getContext());
            data5 = Wherebouts.getData5(getContext(), localization);
        }
        // The request itself is built and sent from onReady, the DynamicsListener callback that
        // receives the public key.
        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();


        initCalificaciones();

        return root;
    }

    /**
     * Only wires the back button, which pops this screen off the back stack.
     */
    private void initCalificaciones() {
        imageView.setOnClickListener(view -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onCreate(savedInstanceState);

    }

    @Override
    public void onReady(String publicKey) {
        // data1 is the emplid and institution joined as text, for example "12345" and "07" give
        // "1234507".
        String data1 = loginData.getNumero_emplid() + loginData.getMiInstitucion();

        try {
            String data1Encoded = Crypto.AES_Encode(data1, publicKey);
            String data4Encoded = Crypto.AES_Encode("android", publicKey);

            ReSTClient client = new ReSTClient("https://apps.campus.example/portalalumnos/webservicenew/webservicecalificacion.php");
            ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-Type", "application/json");
            request.addParameter("data1", data1Encoded);
            request.addParameter("data4", data4Encoded);
            request.addParameter("data5", Crypto.AES_Encode(data5, publicKey));

            // data3 is added without encryption because it is the value taken directly from the
            // server's select list.
            if (data3 != null) {
                request.addParameter("data3", data3);
            }

            client.execute(request, new ReSTCallback() {

                @Override
                public void onSuccess(ReSTResponse response) {
                    // The response can arrive after the fragment has left its activity; the check
                    // stops views and getActivity from being used while detached.
                    if (!isAdded()) {
                        return;
                    }
                    JSONObject jsonObject = JsonBuilder.stringToJson(response.body);
                    checkResponse(jsonObject);
                }

                @Override
                public void onError(ReSTResponse response) {
                    if (!isAdded()) {
                        return;
                    }
                    String errorText = "Ha ocurrido un error, intenta más tarde - " + response.body;
                    // This exact title selects the single-button dialog in makeErrorAlert, whose
                    // confirm leaves the screen.
                    makeErrorAlert("Error de conexión", errorText, false);
                }
            });
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            // On an encryption failure no request is sent and the loader stays on screen.
            e.printStackTrace();
        }
    }


    /**
     * Only responses with an "alert" key are handled. A non-empty title and message show grades
     * only while evaluation is active, then an alert with a "Pagar" button. Otherwise the grades
     * path runs: spinner, footer, grades and, when no grades are returned, a notice; the table is
     * drawn even when empty, which cancels the loader.
     */
    private void checkResponse(JSONObject jsonObject) {
        setEvaluationStatus(jsonObject);
        try {
            if (jsonObject.has("alert")) {
                JSONObject jsonAlert = jsonObject.getJSONObject("alert");
                String message = jsonAlert.optString("message");
                String title = jsonAlert.optString("title");
                if (!message.equals("") && !title.equals("")) {
                    careers = AcademicSelect.parse(jsonObject.optJSONObject("select"));
                    careersLabels = AcademicSelect.getLabels(careers);
                    if (!careersChooserInit) {
                        initCareerChooser();
                    }
                    if (evaluationActive) {
                        subjects = GradesAssinature.parse(jsonObject);
                        setGradesTable();
                        JSONObject jsonTable = jsonObject.optJSONObject("table");
                        disclaimer.setText(jsonTable.optString("footer"));
                    }
                    // link true gives the two-button dialog: "Pagar" opens the payment screen and
                    // "Aceptar" just closes it.
                    makeErrorAlert(title, message, true);
                }else {
                    careers = AcademicSelect.parse(jsonObject.optJSONObject("select"));
                    careersLabels = AcademicSelect.getLabels(careers);
                    if (!careersChooserInit) {
                        initCareerChooser();
                    }
                    JSONObject jsonTable = jsonObject.optJSONObject("table");
                    disclaimer.setText(jsonTable.optString("footer"));
                    subjects = GradesAssinature.parse(jsonObject);
                    if (subjects.size() == 0) {
                        makeErrorAlert("Calificaciones", "No hay calificaciones para mostrar", false);
                    }
                    setGradesTable();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * A new adapter is built on each response, and the loader is cancelled only when a table is
     * drawn or a dialog button is pressed.
     */
    private void setGradesTable() {
        adapter = new GradesAdapter(getActivity(), subjects);
        rv_calificaciones.setAdapter(adapter);

        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * incomplete turns evaluation on, complete and none turn it off, and any other value leaves
     * the previous setting.
     */
    private void setEvaluationStatus(JSONObject jsonObject) {
        GradesAssinature.GradesAssinaturesType statusViews = GradesAssinature.getStatusViews(jsonObject);
        if (statusViews == GradesAssinature.GradesAssinaturesType.incomplete) {
            evaluationActive = true;
        } else if (statusViews == GradesAssinature.GradesAssinaturesType.complete) {
            evaluationActive = false;
        }else if (statusViews == GradesAssinature.GradesAssinaturesType.none) {
            evaluationActive = false;
        }
    }

    private void initCareerChooser() {
        careersChooserInit = true;
        // Position 0 matches the spinner's initial selection, so attaching the listener does not
        // trigger a reload.
        careersCurrentPosition = 0;

        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, careersLabels);

        spCarreras.setAdapter(adapter);
        spCarreras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a different position reloads: moving from 0 to 1 stores
                // careers.get(1).getValue() in data3, shows a new loader and runs Dynamics again.
                if (careersCurrentPosition != i) {
                    careersCurrentPosition = i;
                    AcademicSelect select = careers.get(i);
                    data3 = select.getValue();
                    loader = App.getLoader(getActivity());
                    loader.show();
                    Dynamics dynamics = new Dynamics();
                    dynamics.listener = CalificacionesController.this;
                    dynamics.run();
                    // The adapter receives the new data3 as soon as the reload starts, before its
                    // response arrives.
                    if (CalificacionesController.this.adapter != null)
                        CalificacionesController.this.adapter.setData3(data3);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * The title "Error de conexión" selects a single "Aceptar" button that closes the dialog and
     * leaves the screen. Any other title gives a confirm button labelled "Pagar" when link is
     * true, and empty otherwise, that opens the payment screen, plus an "Aceptar" button that only
     * closes the dialog.
     */
    private void makeErrorAlert(String title, String content, boolean link) {
        // Taken before the dialog is built so the button callbacks use this fragment manager.
        FragmentManager fm = getFragmentManager();
        String positiveText = "";
        if (link) {
            positiveText = "Pagar";
        }
        if (title.equals("Error de conexión")) {
            new SimpleDialog
                    .Builder(getActivity())
                    .setTitle(title)
                    .setContent(content, 3)
                    .setBtnConfirmText("Aceptar")
                    .setBtnConfirmTextColor("#F49B07")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(@NonNull SimpleDialog simpleDialog, @NonNull SimpleDialog.BtnAction action) {
                            simpleDialog.cancel();
                            fm.popBackStack();
                            if (loader != null) {
                                loader.cancel();
                            }
                        }
                    }).show();
        } else {
            new SimpleDialog
                    .Builder(getActivity())
                    .setTitle(title)
                    .setContent(content, 3)
                    .setBtnConfirmText(positiveText)
                    .setBtnConfirmTextColor("#F49B07")
                    .onConfirm(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(@NonNull SimpleDialog simpleDialog, @NonNull SimpleDialog.BtnAction action) {
                            // Hands a new PagoController to FragmentChanger under the tag
                            // "PAGOLINEA", then closes the dialog and hides the loader.
                            FragmentChanger.changeFragment("PAGOLINEA", new PagoController(), fm);
                            simpleDialog.cancel();
                            loader.cancel();
                        }
                    })
                    .setBtnCancelTextColor("#F49B07")
                    .setBtnCancelText("Aceptar")
                    .onCancel(new SimpleDialog.BtnCallback() {
                        @Override
                        public void onClick(@NonNull SimpleDialog simpleDialog, @NonNull SimpleDialog.BtnAction action) {
                            simpleDialog.cancel();
                            if (loader != null) {
                                loader.cancel();
                            }
                        }
                    }).show();
        }
    }
}
