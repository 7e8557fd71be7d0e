/*
 * Shows the student's upcoming payment dates, filtered by career. onCreateView checks the
 * connection, binds the views, shows a loader, works out data5 and starts Dynamics, whose onReady
 * callback receives the key. onReady encrypts the request fields with that key and sends the
 * request. checkResponse then builds the career spinner on the first reply and fills the list
 * through setComingPaymentsTable. Picking another career stores its value in data3 and runs the
 * same Dynamics, onReady and checkResponse cycle again. The loader is closed either when the table
 * is set or when an alert is confirmed.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.FechasAdapter;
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
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments.ComingPayment;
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

public class FechasController extends Fragment implements DynamicsListener {

    private ImageView imageView;


    private RecyclerView rv_fechas;


    /**
     * cicloHead is the header of the optional cycle column, and cicloCol tells FechasAdapter
     * whether to draw that column.
     */
    private TextView disclaimer,cicloHead;
    private boolean cicloCol = false;

    /**
     * carrers and careersLabels are parallel lists: the spinner shows careersLabels, and a
     * selected position indexes carrers to read the value sent as data3.
     */
    private ArrayList<AcademicSelect> carrers = new ArrayList<>();
    private ArrayList<String> careersLabels = new ArrayList<>();
    private boolean careersChooserInit = false;
    private Spinner spCarreras;
    private int careersCurrentPosition = 0;

    private SimpleArcDialog loader = null;
    private ArrayList<ComingPayment> payments = null;
    /**
     * data3 stays null until a different career is picked, so the first request omits it; data5
     * holds the location value, encrypted anew for each request.
     */
    private String  data3 = null, data5 = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a connection the toast shows and this screen is left at once, so nothing below
        // runs offline.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(), "Se requiere conexi\u00f3n a internet para continuar", Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        // The fragment instance can outlive its view, so this state is reset here and the career
        // chooser is rebuilt from the next reply.
        cicloCol = false;
        View rootView = inflater.inflate(R.layout.fragment_fechas_controller, container, false);
        carrers = new ArrayList<>();
        careersLabels = new ArrayList<>();

        careersChooserInit = false;

        rv_fechas = (RecyclerView) rootView.findViewById(R.id.rv_fechas);
        imageView = (ImageView)rootView.findViewById(R.id.backButton);
        disclaimer = (TextView) rootView.findViewById(R.id.txtDisclaimer);
        cicloHead = (TextView) rootView.findViewById(R.id.cicloHead);
        spCarreras = (Spinner)rootView.findViewById(R.id.carrerChoser);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        loader = App.getLoader(getActivity());
        loader.show();


        data5 = Wherebouts.getData5(getContext(),getActivity());
        // An empty result from the activity-based lookup falls back to the stored string data.
        if(data5.equals("")){
            String[] data = Wherebouts.getStringData5(getContext());
            data5 = Wherebouts.getData5(getContext(),data);
        }

        // Dynamics delivers the encryption key through onReady
        Dynamics info = new Dynamics();
        info.listener = this;
        info.run();

        return rootView;
    }

    @Override
    public void onReady(String key) {
        LoginModel meModel = Login.getInstance(getActivity()).getLogin();
        // The id and the institution are joined with no separator, for example "123" and "ABC"
        // give "123ABC".
        String data = meModel.getNumero_emplid()+""+meModel.getMiInstitucion();
        try {

            String data1 = Crypto.AES_Encode(data, key);
            String data4 = Crypto.AES_Encode("android", key);
            ReSTClient client = new ReSTClient("https://apps.university.example/portal/webservicenew/webservicepagosporvencer.php");
            ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-Type", "application/json");
            request.addParameter("data1", data1);
            request.addParameter("data4", data4);
            request.addParameter("data5", Crypto.AES_Encode(data5, key));

            if(data3 != null){
                // Unlike data1, data4 and data5, data3 is added as it came from the career list,
                // without AES_Encode.
                request.addParameter("data3",data3);
            }

            client.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse restResponse) {
                    JSONObject jo = JsonBuilder.stringToJson(restResponse.body);
                    // A body that does not parse arrives as null, and checkResponse turns that
                    // into the connectivity alert.
                    checkResponse(jo);
                }

                @Override
                public void onError(ReSTResponse restResponse) {
                    makeErrorAlert("Alerta","Para detalles de tus fechas de pago, acude a caja de tu campus.");
                }
            });
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException |
                NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
    }

    private void checkResponse(JSONObject jo) {
        if(jo!=null){
            payments = ComingPayment.parse(jo);

            // The chooser is built only from the first reply; later replies, fetched after a
            // selection, leave the spinner's list and position as they are.
            if(!careersChooserInit){
                JSONObject carrerData = jo.optJSONObject("select");
                carrers = AcademicSelect.parse(carrerData);
                careersLabels = AcademicSelect.getLabels(carrers);
                initCareerChooser();
            }

            // An empty payment list shows the alert instead of a table, and confirming the alert
            // closes the loader.
            if(payments.size() == 0){
                makeErrorAlert("Alerta","Para detalles de tus fechas de pago, acude a caja de tu campus.");
            }else{
                JSONObject table = jo.optJSONObject("table");
                String ciclo = table.optString("ciclocolB");
                // Only the exact value "Y" shows the cycle column; any other value, including a
                // missing key, for which optString gives "", hides it.
                if(ciclo.equals("Y")){
                    cicloCol = true;
                    cicloHead.setVisibility(View.VISIBLE);
                }else{
                    cicloCol = false;
                    cicloHead.setVisibility(View.GONE);
                }
                disclaimer.setText(table.optString("footer"));
                setComingPaymentsTable();
            }
        }else{
           makeErrorAlert("Error de conectividad","Algo salido mal, intentalo más tarde");
        }
    }

    private void setComingPaymentsTable() {


        // A new adapter is made on each reply, so the list always shows only the latest payments
        // and column setting.
        FechasAdapter ca = new FechasAdapter(getActivity(),payments,cicloCol);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv_fechas.setLayoutManager(llm);
        rv_fechas.setAdapter(ca);
        if(loader!=null)
            loader.cancel();
    }

    private void initCareerChooser() {
        careersChooserInit = true;
        // Position 0 matches the spinner's initial selection. Setting the adapter fires
        // onItemSelected for position 0, and the check below then ignores it, so no second request
        // is sent for the career already shown.
        careersCurrentPosition = 0;
        final ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, careersLabels);
        spCarreras.setAdapter(adapter);
        spCarreras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(careersCurrentPosition!=position){
                    careersCurrentPosition = position;
                    // The selected entry's value becomes data3 for the next onReady; the loader is
                    // shown again before the new key is fetched.
                    data3 = carrers.get(position).getValue();

                    loader = App.getLoader(getActivity());
                    loader.show();


                    Dynamics info = new Dynamics();
                    info.listener = FechasController.this;
                    info.run();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Used for both the empty-result and the error cases; confirming the alert closes the dialog
     * and the loader, if there is one.
     */
    private void makeErrorAlert(String title, String message){
        new SimpleDialog.Builder(FechasController.this.getActivity())
                .setTitle(title)
                .setContent(message, 3)
                .setBtnConfirmText("Aceptar")
                .setBtnConfirmTextColor("#FF9C00")
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog dialog, SimpleDialog.BtnAction action) {
                        dialog.cancel();
                        if(loader!=null)
                            loader.cancel();
                    }
                }).show();
    }
}
