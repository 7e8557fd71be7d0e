/*
 * Shows a student's bank payment reference sheet as a table, with a spinner to switch careers.
 * onCreateView checks connectivity, asks for write-storage permission, resets per-view state and
 * shows a loader. initReferencia then runs Dynamics with this fragment as listener, and onReady
 * sends an encrypted GET request. A successful response goes through checkResponse, which parses
 * the debts, builds the career spinner once, sets the footer and draws the table. Choosing another
 * career stores its value in data3 and repeats the request. The table, context and debts are
 * static so the static requestResult can redraw without an instance; onDestroyView sends a
 * separate delete request.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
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
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.RefferenceSheetAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.CheckConnection;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments.RefferenceDebt;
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

import org.json.JSONObject;

public class ReferenciaController extends Fragment implements DynamicsListener {


    public ReferenciaController() {
        // Required empty public constructor
    }

    private ImageView imageView;
    /**
     * Parallel lists: the label at index i describes carrers.get(i), and a spinner position
     * indexes both.
     */
    private ArrayList<AcademicSelect> carrers = new ArrayList<>();
    private ArrayList<String> careersLabels = new ArrayList<>();

    /**
     * Set once the spinner is built, so responses after a career change keep the spinner and its
     * current selection instead of rebuilding it.
     */
    private boolean careersChooserInit = false;
    /**
     * Last spinner position already loaded; starting at 0 keeps the spinner's initial selection of
     * position 0 from firing a second request.
     */
    private int careersCurrentPosition = 0;
    private Spinner spCarreras;

    private SimpleArcDialog loader = null;

    /**
     * Value of the career the user switched to; null until then, and only sent as a parameter when
     * set.
     */
    private String data3 = null;
    /**
     * Storage flag passed to RefferenceSheetAdapter; set from the permission check in
     * setRefferenceSheetTable, or forced true by requestResult.
     */
    private static boolean almacenamiento;
    /**
     * Static so requestResult can reach them; each onCreateView and each parsed response
     * overwrites them with the newest view, context and debts.
     */
    private static ListView table;
    private static Context context;
    private static ArrayList<RefferenceDebt> debts;
    private TextView disclaimer;
    /**
     * Filled by initReferencia from Wherebouts and encrypted again on every request.
     */
    private String data5 = "";
    public static final int MY_PERMISSIONS_REQUEST_WRITE = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_referencia_controller, container, false);

        // Without a connection the toast shows and this screen is left at once.
        if (!CheckConnection.getConection(getActivity())) {
            Toast.makeText(getActivity(), "Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
            // Returns the bare view, so none of the fields below are bound for this instance.
            return root;
        }
        // Kept statically for requestResult, which has no instance to ask for a context.
        context = getContext();
        // Both branches request the same permission with request code 1; the answer arrives later,
        // so the table decides storage again when it is drawn.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivity(), permissions, 1);
            }

        }
        // Resets state so a view re-created on the same instance starts with no career chosen and
        // rebuilds the spinner from the first response.
        almacenamiento = false;
        carrers  = new ArrayList<>();
        careersLabels = new ArrayList<>();
        careersChooserInit = false;
        data3 = null;
        imageView = root.findViewById(R.id.backButton);
        table = root.findViewById(R.id.table);
        disclaimer = root.findViewById(R.id.txtDisclaimer);
        spCarreras = root.findViewById(R.id.carrerChoser);
        // The loader stays visible until setRefferenceSheetTable cancels it or the error dialog is
        // confirmed.
        loader = App.getLoader(getActivity());
        loader.show();

        initReferencia();

        return root;
    }

    /**
     * Static entry point that redraws the table with storage enabled, using the debts and context
     * from the last load. It requires that onCreateView has run first. Before the first successful
     * response there are no debts yet, and the response's table then reads the permission itself.
     */
    public static void requestResult() {
        almacenamiento = true;
        if (debts == null) {
            return;
        }
        RefferenceSheetAdapter adapter = new RefferenceSheetAdapter(context, debts, almacenamiento);
        table.setAdapter(adapter);
    }

    /**
     * Wires the back button to pop the back stack, resolves data5 and starts the key exchange that
     * leads to onReady.
     */
    private void initReferencia() {
        imageView.setOnClickListener(view -> getActivity().getSupportFragmentManager().popBackStack());
        data5 = Wherebouts.getData5(getContext(), getActivity());
        // An empty result falls back to the stored localization strings from getStringData5.
        if (data5.equals("")) {
            String[] localization = Wherebouts.getStringData5(getContext());
            data5 = Wherebouts.getData5(getContext(), localization);
        }
        // The request itself is built and sent from onReady, the DynamicsListener callback that
        // receives the public key.
        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();
    }

    @Override
    public void onReady(String publicKey) {
        Login login = Login.getInstance(getActivity());
        LoginModel loginModel = login.getLogin();

        // data1 is the emplid and institution joined as text, for example "12345" and "07" give
        // "1234507".
        String data1 = loginModel.getNumero_emplid() + loginModel.getMiInstitucion();
        try {
            // Each value is encrypted with the key handed to onReady, so a new key is used on
            // every request.
            String data1Encoded = Crypto.AES_Encode(data1, publicKey);
            String data4Encoded = Crypto.AES_Encode("android", publicKey);

            ReSTClient client = new ReSTClient("https://apps.campus.example/portalalumnos/webservicenew/webserviceficha_referencia.php");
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
                    // The response can arrive after the fragment has left its activity; without
                    // this check getActivity and the views would be used while detached.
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
                    // The error dialog's confirm button also leaves this screen.
                    String errorText = "No hay información que mostrar - " + response.body;
                    makeErrorAlert("Error", errorText);
                }
            });
        } catch (UnsupportedEncodingException
                | NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | InvalidAlgorithmParameterException
                | IllegalBlockSizeException
                | BadPaddingException e) {
            // On an encryption failure no request is sent and the loader stays on screen.
            e.printStackTrace();
        }
    }


    /**
     * A null object, as from an unparseable body, is ignored. An empty debt list shows a notice
     * whose confirm leaves the screen and returns before the spinner or table is touched.
     * Otherwise the spinner is built only on the first response, the footer is read from the
     * "table" object and the table is drawn.
     */
    private void checkResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Stored in the static field so requestResult can redraw these same debts later.
            debts = RefferenceDebt.parse(jsonObject);
            if (debts.size() == 0) {
                makeErrorAlert("", "Por el momento esta referencia bancaria no se encuentra disponible. Para mayor información consulta en caja");
                return;
            }
            if (!careersChooserInit) {
                carrers = AcademicSelect.parse(jsonObject.optJSONObject("select"));
                careersLabels = AcademicSelect.getLabels(carrers);
                initCareerChooser();
            }
            JSONObject jsonTable = jsonObject.optJSONObject("table");
            disclaimer.setText(jsonTable.optString("footer"));
            setRefferenceSheetTable();
        }
    }

    /**
     * The flag and position are set before the adapter is attached, so the spinner's initial
     * callback at position 0 matches careersCurrentPosition and does not reload.
     */
    private void initCareerChooser() {
        careersChooserInit = true;
        careersCurrentPosition = 0;

        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, careersLabels);

        spCarreras.setAdapter(adapter);
        spCarreras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a different position reloads: moving from 0 to 2 stores
                // carrers.get(2).getValue() in data3, shows the loader and runs Dynamics again,
                // and that response skips rebuilding the spinner.
                if (careersCurrentPosition != i) {
                    careersCurrentPosition = i;
                    AcademicSelect select = carrers.get(i);
                    data3 = select.getValue();
                    loader.show();
                    Dynamics dynamics = new Dynamics();
                    dynamics.listener = ReferenciaController.this;
                    dynamics.run();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * On Android R and later the permission is only checked; below R a missing permission is
     * requested again and the table is drawn without storage for now. The adapter is then rebuilt
     * from the current debts and the loader hidden.
     */
    private void setRefferenceSheetTable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                almacenamiento = false;
            }else {
                almacenamiento = true;
            }
        }else {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                almacenamiento = false;
            }else {
                almacenamiento = true;
            }
        }

        RefferenceSheetAdapter adapter = new RefferenceSheetAdapter(getActivity(), debts, almacenamiento);
        table.setAdapter(adapter);
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * Used for both network errors and an empty debt list; the single confirm button closes the
     * dialog, pops this screen and cancels the loader.
     */
    private void makeErrorAlert(String title, String content) {
        new SimpleDialog
                .Builder(getActivity())
                .setTitle(title)
                .setContent(content, 3)
                .setBtnConfirmTextColor("#FF9C00")
                .setBtnConfirmText("Aceptar")
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(@NonNull SimpleDialog simpleDialog, @NonNull SimpleDialog.BtnAction action) {
                        simpleDialog.cancel();
                        getActivity().getSupportFragmentManager().popBackStack();
                        if (loader != null) {
                            loader.cancel();
                        }
                    }
                }).show();
    }

    /**
     * Each time the view is destroyed a fresh Dynamics run sends a delete request carrying only
     * the encrypted data1; its response is parsed and discarded and errors are ignored.
     */
    @Override
    public void onDestroyView() {
        Dynamics dynamics = new Dynamics();
        dynamics.listener = new DynamicsListener() {
            @Override
            public void onReady(String publicKey) {
                String data1 = Login.getInstance(getActivity()).getLogin().getNumero_emplid() + Login.getInstance(getActivity()).getLogin().getMiInstitucion();
                try {
                    String data1Encoded = Crypto.AES_Encode(data1, publicKey);

                    ReSTClient client = new ReSTClient("https://apps.campus.example/portalalumnos/webservicenew/webserviceficha_referenciadelete.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-Type", "application/json");
                    request.addParameter("data1", data1Encoded);

                    client.execute(request, new ReSTCallback() {
                        @Override
                        public void onSuccess(ReSTResponse response) {
                            JsonBuilder.stringToJson(response.body);
                        }

                        @Override
                        public void onError(ReSTResponse response) {
                        }
                    });
                } catch (UnsupportedEncodingException
                        | NoSuchAlgorithmException
                        | NoSuchPaddingException
                        | InvalidKeyException
                        | InvalidAlgorithmParameterException
                        | IllegalBlockSizeException
                        | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };
        dynamics.run();
        // The request is only started here; it completes after the view is gone.
        super.onDestroyView();
    }

}
