/*
 * Shows the student's weekly schedule as tabbed pages, one per day, with a career spinner, a
 * footer text and a button that opens the schedule image. onCreateView checks the connection,
 * binds the views, resolves the data5 location value, starts a Dynamics run with this fragment as
 * listener, and shows a loader. onReady encrypts the student id, the platform and data5 with the
 * key it receives, then sends a GET request. checkResponse cancels the loader, sets up the chooser
 * on the first reply, and fills the pager through setGradesScheduleTabs when the reply has
 * subjects. Picking another career sets data3 and repeats the request, and onDestroyView clears
 * this state for the next view.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.SchedulePageAdapter;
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
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.AcademicSelect;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.ScheduleSubject;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Fragment.ScheduleListFragment;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.brouding.simpledialog.SimpleDialog;
import com.google.android.material.tabs.TabLayout;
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

public class HorarioController extends Fragment implements DynamicsListener {

    //UI
    private ViewPager pager;
    private TabLayout schedule_tabs;
    private TextView disclaimer;
    private Button btnDownload;
    private Spinner spCarreras;

    private Login login;
    private LoginModel loginData;

    private SimpleArcDialog loader = null;
    private SchedulePageAdapter adapter = null;
    /**
     * Schedule parsed from the latest reply. Its subjects map is keyed by day and is null when the
     * reply has no schedule.
     */
    private ScheduleSubject scheduleSubject = new ScheduleSubject();
    /**
     * Career options; spinner position i maps to careers.get(i).
     */
    private ArrayList<AcademicSelect> careers = new ArrayList<>();
    private ArrayList<String> careersLabels = new ArrayList<>();
    private boolean careersChooserInit = false;
    private int careersCurrentPosition = 0;
    /**
     * Encrypted student id and platform from the last onReady call, sent as data1 and data4.
     */
    String query=null;
    String query2=null;
    /**
     * Chosen career value, sent as data3. It stays null until the user switches career.
     */
    private String data3 = null;

    private String data5 ="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Checked before inflating. Without a connection the screen is left after the toast.
        if(!CheckConnection.getConection(getActivity())){
            Toast.makeText(getActivity(),"Se requiere conexión a internet para continuar", Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        View v= inflater.inflate(R.layout.fragment_horario_controller, container, false);
        pager=v.findViewById(R.id.pager);
        schedule_tabs = v.findViewById(R.id.schedule_tabs);
        spCarreras = v.findViewById(R.id.spCarreras);
        disclaimer = v.findViewById(R.id.txtDisclaimer);
        btnDownload = v.findViewById(R.id.btnDownload);
        login = Login.getInstance(getActivity());





        data5 = Wherebouts.getData5(getContext(),getActivity());


        // Fallback: when the first lookup returns an empty string, data5 is rebuilt from the
        // stored array returned by getStringData5.
        if (data5.equals("")){
            String localization[]=Wherebouts.getStringData5(getContext());


            data5 = Wherebouts.getData5(getContext(),localization);
        }



        // The request itself is built in onReady, which reads loginData and data5.
        Dynamics dynamics = new Dynamics();
        dynamics.listener = this;
        dynamics.run();

        loginData = login.getLogin();
        loader = App.getLoader(getActivity());
        loader.show();

        ImageView exit = v.findViewById(R.id.backButton);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return v;
    }

    @Override
    public void onReady(String key) {
        try{
            // data1 is the employee id followed directly by the institution, encrypted with the
            // key. data4 is the encrypted platform name.
            query = Crypto.AES_Encode(loginData.getNumero_emplid()+loginData.getMiInstitucion(),key);
            query2 = Crypto.AES_Encode("android",key);

            ReSTClient get = new ReSTClient("https://api.campus.example/alumnos/webservicenew/webservicehorario.php");
            ReSTRequest request = new ReSTRequest(Request.Method.GET, "");
            request.addHeader("Accept","application/json");
            request.addHeader("Content-Type","application/json");
            request.addParameter("data1",query);
            request.addParameter("data4",query2);
            request.addParameter("data5", Crypto.AES_Encode(data5, key));// data5 se agrega a la peticion de los webservices
            // data3 is sent as the raw career value, and only after the user has switched career.
            if (data3 != null){
                request.addParameter("data3", data3);
            }
            get.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {
                    // A reply that arrives after the fragment is detached is dropped, because its
                    // activity and views are gone.
                    if (!isAdded())
                        return;
                    JSONObject data = JsonBuilder.stringToJson(response.body);
                    checkResponse(data);

                }

                @Override
                public void onError(ReSTResponse response) {
                    if (!isAdded())
                        return;
                    // The loader is cancelled here as well as by the dialog's Aceptar button, so
                    // it closes while the dialog is still open.
                    makeErrorAlert("Horario no disponible","Tu horario aún no está disponible, intenta más tarde");
                    if (loader != null)
                        loader.cancel();
                }
            });
        }catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException |
                BadPaddingException e){
            e.printStackTrace();
        }
    }

    /**
     * The loader is cancelled first, so every reply that reaches here clears it, including replies
     * with no schedule. A null subjects map hides the pager and tabs and shows the unavailable
     * alert, leaving the earlier footer and download action in place.
     */
    private void checkResponse(JSONObject data) {
        if (loader != null) {
            loader.cancel();
        }
        careers = AcademicSelect.parse(data.optJSONObject("select"));
        careersLabels = AcademicSelect.getLabels(careers);
        if (!careersChooserInit) {
            initCareerChooser();
        }
        scheduleSubject = ScheduleSubject.parse(data);
        if (scheduleSubject.subjects == null){
            pager.setVisibility(View.INVISIBLE);
            schedule_tabs.setVisibility(View.INVISIBLE);
            makeErrorAlert("Horario no disponible","Tu horario aún no está disponible, intenta más tarde");
            return;
        }
        pager.setVisibility(View.VISIBLE);
        schedule_tabs.setVisibility(View.VISIBLE);
        JSONObject table = data.optJSONObject("table");
        disclaimer.setText(table.optString("footer"));
        // The listener captures this reply's table, so it opens the "imagen" URL from this reply.
        // A later reply for another career installs its own listener.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = table.optString("imagen");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        setGradesScheduleTabs();
    }

    //Agrega el tabLayout con los horarios
    private void setGradesScheduleTabs(){
        // Creates one page per day in getDaysSorted order. Each page holds that day's subjects
        // plus the virtual flag and is titled by getBarItem. A new adapter is built on each call,
        // so the pages of the previous career are replaced.
        adapter = new SchedulePageAdapter(getActivity().getSupportFragmentManager());
        for (String sday:this.scheduleSubject.getDaysSorted()) {
            ScheduleListFragment fragment = new ScheduleListFragment(getActivity(),scheduleSubject.subjects.get(sday),scheduleSubject.virtual);
            adapter.addFragment(fragment,scheduleSubject.getBarItem(sday));
        }
        pager.setAdapter(adapter);
        schedule_tabs.setupWithViewPager(pager);
    }

    /**
     * The fragment instance can outlive its view on the back stack. Clearing this state makes the
     * next onCreateView rebuild the career chooser and request the default career without data3.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        scheduleSubject = new ScheduleSubject();
        careers = new ArrayList<>();
        careersLabels = new ArrayList<>();
        careersChooserInit = false;
        careersCurrentPosition = 0;
        data3 = null;
        adapter = null;
    }

    /**
     * Binds careersLabels to the spinner. A selection that differs from careersCurrentPosition
     * stores the position, takes data3 from the matching career, and starts a new Dynamics run
     * behind a fresh loader. Example: picking position 1 sets data3 to careers.get(1).getValue()
     * and reloads the schedule.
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
                    data3 = careers.get(i).getValue();
                    loader = App.getLoader(getActivity());
                    loader.show();
                    Dynamics dynamics = new Dynamics();
                    dynamics.listener = HorarioController.this;
                    dynamics.run();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shows a single Aceptar button that closes the dialog and cancels the loader, leaving the
     * user on this screen.
     */
    private void makeErrorAlert(String title, String message){
        getFragmentManager();
        new SimpleDialog.Builder(getActivity())
                .setTitle(title)
                .setContent(message, 3)
                .setBtnConfirmTextColor("#FF9C00")
                .setBtnConfirmText("Aceptar")
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                        simpleDialog.cancel();
                        loader.cancel();
                    }
                })
                .show();
    }
}
