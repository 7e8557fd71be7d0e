/*
 * Shows the student's account statement in a list, with a career chooser and a footer text from
 * the server. Without a connection, onCreateView leaves at once. Otherwise it resets the career
 * state, shows a loader, resolves data5 and starts a Dynamics run whose onReady sends a GET with
 * encoded login fields. checkResponse parses the JSON reply into rows and a balance, builds the
 * career spinner from the first non-empty reply only, and fills the list, which cancels the
 * loader. Picking a different career stores its value in data3 and starts a new run, so the next
 * request carries data3 and the list is rebuilt.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments;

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

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.AccountStatusAdapter;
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
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments.AccountStatus;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments.AccountStatusBalance;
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

public class EstadoController extends Fragment implements DynamicsListener {

    private ListView lv_estado;
    private ImageView imageView;


    private SimpleArcDialog loader = null;
    /**
     * Rows from the latest reply; replaced on each response and handed to the adapter together
     * with balance.
     */
    private ArrayList<AccountStatus> accounts = null;
    private AccountStatusBalance balance = null;
    private TextView disclaimer;
    /**
     * Career options parsed from the select object; the spinner position indexes into this list.
     */
    private ArrayList<AcademicSelect> carrers = new ArrayList<>();
    private ArrayList<String> careersLabels = new ArrayList<>();
    /**
     * Set once the spinner has been built, so replies after a career change do not rebuild it.
     */
    private boolean careersChooserInit = false;
    /**
     * Position last requested; the spinner listener compares against it to ignore the same item
     * being selected again.
     */
    private int careersCurrentPosition = 0;
    /**
     * Value of the chosen career. It is null until the user picks one, and while it is null it is
     * left out of the request.
     */
    private String data3 = null;
    private Spinner spCarreras;

    private String data5="";

    public EstadoController() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(!CheckConnection.getConection(getActivity())){
            // With no connection the toast shows and this screen is left at once.
            Toast.makeText(getActivity(),"Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            // Returning null means no view is created for this fragment.
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        // Reset on each view creation because the fragment instance can outlive its view, and a
        // stale careersChooserInit would skip building the new spinner.
        carrers = new ArrayList<>();
        careersLabels = new ArrayList<>();
        careersChooserInit = false;
        data3 = null;

        View view = inflater.inflate(R.layout.fragment_estado_controller, container, false);

        lv_estado = view.findViewById(R.id.lv_estado);
        imageView =  view.findViewById(R.id.backButton);
        disclaimer = view.findViewById(R.id.txtDisclaimer);
        spCarreras = view.findViewById(R.id.carrerChoser);

        loader = App.getLoader(getActivity());


        loader.show();


        data5 = Wherebouts.getData5(getContext(),getActivity());

        // An empty first lookup falls back to the stored values; the run starts either way.
        if (data5.equals("")) {
            String[] localization= Wherebouts.getStringData5(getContext());
            data5 = Wherebouts.getData5(getContext(),localization);

        }

        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();

        // initEstado only wires the back button; the data arrives later through onReady.
        initEstado();

        return view;
    }

    private void initEstado(){



        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

    @Override
    public void onReady(String token) {
        // Reads the stored login; the identifier sent is the employee number followed by the
        // institution.
        LoginModel user = Login.getInstance(getActivity()).getLogin();

        String data = user.getNumero_emplid()+user.getMiInstitucion();

        try {
            String data1 = Crypto.AES_Encode(data,token);
            String data4 = Crypto.AES_Encode("android",token);




            ReSTClient service = new ReSTClient("https://apps.campus.example/studentsapp/webservicenew/webserviceestadodecuenta.php");
            // Sent as GET with the fields added as parameters; data3 goes in as it is, without
            // AES_Encode, unlike the others.
            ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-Type", "application/json");
            request.addParameter("data1", data1);
            request.addParameter("data4", data4);
            request.addParameter("data5", Crypto.AES_Encode(data5,token));
            // Only present after a career change; the first request never has it, because
            // onCreateView resets data3 to null.
            if (data3 != null) {
                request.addParameter("data3",data3);
            }


            service.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {
                    // Replies that arrive after the fragment is detached are dropped, since
                    // checkResponse and the dialog need its activity.
                    if (!isAdded())
                        return;

                    JSONObject jsReponse = JsonBuilder.stringToJson(response.body);
                    checkResponse(jsReponse);
                }

                @Override
                public void onError(ReSTResponse response) {
                    if (!isAdded())
                        return;
                    // The server's body is appended to the message so its text is visible to the
                    // user.
                    makeErrorAlert("Error", "No hay información que mostrar - " + response.body);

                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
        } catch (InvalidKeyException e1) {
            e1.printStackTrace();
        } catch (InvalidAlgorithmParameterException e1) {
            e1.printStackTrace();
        } catch (IllegalBlockSizeException e1) {
            e1.printStackTrace();
        } catch (BadPaddingException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * A null reply does nothing here. An empty row list shows the error dialog and returns before
     * the spinner, footer and list are touched, so the loader is then cancelled by the dialog's
     * button.
     */
    private void checkResponse(JSONObject jsReponse){

        if(jsReponse != null){

            JSONObject json = jsReponse.optJSONObject("table");

            accounts = AccountStatus.parse(json);
            balance = AccountStatus.parseBalance(json);

            if(accounts.size() == 0){
                makeErrorAlert("Error", "No hay información que mostrar");
                return;
            }


            // Careers come only from the first non-empty reply; later replies after a career
            // change keep the spinner as it is.
            if (!this.careersChooserInit) {
                JSONObject careersJson = jsReponse.optJSONObject("select");
                carrers = AcademicSelect.parse(careersJson);
                this.careersLabels = AcademicSelect.getLabels(carrers);
                initCareerChooser();
            }

            json = jsReponse.optJSONObject("table");
            // The footer string of the table object becomes the disclaimer; optString gives an
            // empty string when it is missing.
            String disclaimerText = json.optString("footer");
            this.disclaimer.setText(disclaimerText);

            setAccountsTable();
        }



    }

    /**
     * Builds the spinner from careersLabels, which must already hold the parsed labels. Position
     * starts at 0 because the Spinner reports its initial selection through onItemSelected, and
     * the equality check then skips a reload.
     */
    private void initCareerChooser(){
        this.careersChooserInit = true;
        careersCurrentPosition = 0;



        ArrayAdapter adapter = new ArrayAdapter(getActivity(),R.layout.support_simple_spinner_dropdown_item,this.careersLabels);

        spCarreras.setAdapter(adapter);

        spCarreras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing position 2 after 0 sets data3 to carrers.get(2).getValue(), shows a new
                // loader and starts another run; selecting 2 again does nothing.
                if (careersCurrentPosition != position) {
                    careersCurrentPosition = position;
                    data3 = carrers.get(position).getValue();
                    // A fresh loader is stored in the field, so setAccountsTable or the error
                    // dialog cancel this one.
                    loader = App.getLoader(getActivity());
                    loader.show();


                    Dynamics dynamics = new Dynamics();
                    dynamics.listener = EstadoController.this;
                    dynamics.run();
                }
                return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }

    /**
     * A new adapter is made for each reply, so the list shows the latest rows and balance.
     */
    private void setAccountsTable(){
        AccountStatusAdapter adapter = new AccountStatusAdapter(getActivity(),accounts,balance);
        //Put adapter to ListView
        lv_estado.setAdapter(adapter);


        // Hides whichever loader is current: the first one, or the one from the last career
        // change.
        if (loader != null)
            loader.cancel();

    }

    /**
     * Single-button dialog. Confirm dismisses it and the loader, and the screen stays as it was.
     */
    private void makeErrorAlert(String title, String message){
        SimpleDialog.Builder errorDlg = new SimpleDialog.Builder(getActivity())
                .setTitle(title)
                .setContent(message, 3)
                .setBtnConfirmTextColor("#FF9C00")
                .setBtnConfirmText("Aceptar")
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                        simpleDialog.cancel();
                        if (loader != null)
                            loader.cancel();
                    }
                });

        errorDlg.show();
    }

}
