/*
 * Shows a student's classes for one chosen day in two tabs: those still to evaluate and those
 * already evaluated. When the view is created without a held date, it only sends an encrypted
 * location report. Picking a date checks that it lies in the current week, then fires two GET
 * requests at once, each carrying the device location. Their callbacks share the two lists and the
 * error and errorShown flags, so the one that answers last builds the tabs, or both failures end
 * in a single alert. Every error alert goes through makeErrorAlert, which shows at most one per
 * load.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.AbsencePageAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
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
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.control.ScreenView;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Fragment.ClassEvaluationListFragment;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Schedule;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.ClassEvaluation;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.brouding.simpledialog.SimpleDialog;
import com.google.android.material.tabs.TabLayout;
import com.leo.simplearcloader.SimpleArcDialog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;

public class ClassEvaluationListController extends Fragment {

    private ImageButton calendar_button;
    private ViewPager pager;
    /**
     * Rebuilt on each successful setAdapters call; it holds one page per non-empty list.
     */
    private AbsencePageAdapter adapter = null;

    /**
     * Obtained in onCreateView and shown at the start of a load. setAdapters, the error callbacks
     * or confirming an alert cancel it.
     */
    private SimpleArcDialog loader= null;

    private TabLayout evaluation_tabs;

    /**
     * Null means this load has no successful answer for this list yet, and initClassEvaluation
     * resets it to null. An empty list means the request succeeded with no rows.
     */
    private ArrayList<Schedule> toEvaluate;
    private ArrayList<ClassEvaluation> evaluated;

    /**
     * Holds the "Mensaje" of the last successful but empty response; setAdapters shows it when
     * both lists end up empty.
     */
    private  String errorMessage = "";
    /**
     * Set by the first failure of either request, whether onError or "Exito" false. It tells the
     * other callback that it answers last and must show what it has.
     */
    private  boolean error;
    private  boolean errorShown;

    /**
     * Built on the first calendar click and reused after that.
     */
    private DatePickerDialog picker=null;
    /**
     * Stays set after a good load because fragment fields outlive the view. It is cleared on an
     * out-of-range date or when both lists come back empty.
     */
    private String date=null;
    private FragmentManager fm;
    /**
     * Static, so it keeps the last location string read by sendClima; the Dynamics listener
     * encrypts it later, when a key is ready.
     */
    private static String data5 ="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_class_evaluation_list_controller, container, false);

        // The back button pops the activity's fragment back stack instead of finishing the
        // activity.
        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        pager = (ViewPager) view.findViewById(R.id.pager);
        evaluation_tabs = (TabLayout) view.findViewById(R.id.evaluation_tabs);

        calendar_button = (ImageButton) view.findViewById(R.id.calendar_button);

        loader = App.getLoader(getActivity());
        fm = getFragmentManager();

        // A recreated view with a held date reloads that day's lists. Otherwise only the location
        // report is sent, and nothing loads until a date is picked.
        if(date!=null){
            initClassEvaluation();
        }else{
            sendClima();
        }
        initCalendarButton();

        return view;
    }

    /**
     * Adds nothing to the default resume behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    private void initCalendarButton(){
        calendar_button.setOnClickListener(view -> {
            // Created lazily so the dialog and its window size are set up only once; it opens on
            // today's date.
            if (picker == null){
                final Calendar calendar = Calendar.getInstance();
                ScreenView screenView = ScreenView.getInstance(getContext());
                picker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // DatePicker months count from zero, hence the +1. The parts are not
                        // zero-padded, so month index 2, day 5 becomes "year-3-5" before
                        // App.getCurrentDateByDate formats it.
                        date = App.getCurrentDateByDate(String.format("%s-%s-%s",String.valueOf(year),String.valueOf((month + 1)),String.valueOf(day)));
                        initClassEvaluation();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                // Width is the screen width minus threeRuleX(5), and height is a fifth of the
                // screen height.
                picker.getWindow().setLayout(screenView.getX()-screenView.threeRuleX(5), screenView.getY()/5);
            }
            picker.show();
        });
    }


    private void initClassEvaluation(){

        // Clears the previous load's flags and lists so its results cannot trigger tabs or alerts
        // for this one.
        this.error= false;
        this.errorShown = false;
        this.toEvaluate = null;
        this.evaluated = null;
        if (validDate(date)){


            loader.show();
            String latlong = Wherebouts.getData5(getContext(), getActivity());
            // The stored location is read only when the first lookup returns an empty string;
            // either is expected as three "|"-separated parts, the address possibly empty.
            if(latlong.equals("")){

                String[] localization = Wherebouts.getStringData5(getContext());
                latlong = Wherebouts.getData5(getContext(),localization);
            }
            // The -1 limit keeps a trailing empty part, so "lat|long|" splits into three parts
            // with an empty address. Without it there would be two parts, and the placeholders
            // below would be sent.
            String[] latlongs = latlong.split("\\|", -1);

            String url = "https://api.university.example/back/api/" + "Horario/" + Login.getInstance(getContext()).getLogin().getNumero_emplid() + "/HorariosAlumnoEval";
            ReSTClient rester = new ReSTClient(url);
            ReSTRequest request = new ReSTRequest(Request.Method.GET,"");
            request.addParameter("fecha",  this.date);

            // Any other count sends the literal "error" for latitude, longitude and address.
            if(latlongs.length != 3){
                latlongs = new String[] { "error", "error", "error" };
            }
            request.addParameter("latitud",latlongs[0]);
            request.addParameter("longitud",latlongs[1]);
            request.addParameter("direccion", latlongs[2]);

            request.addParameter("SO", "android");

            // Both requests are sent without waiting for each other, so their callbacks may arrive
            // in either order.
            rester.execute(request, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {
                    // An answer that arrives after the screen was left is dropped.
                    if(!isAdded()) return;
                    checkResponseToEvaluate(response.body);

                }
                @Override
                public void onError(ReSTResponse response) {
                    if(!isAdded()) return;
                    // Only the first alert of the load shows, also when the other request failed
                    // first without one; the list it already delivered is shown too.
                    if(!errorShown){
                        error = true;
                        makeErrorAlert("","No se puede completar su petición. Por favor revise su conexión a Internet.");
                        if(loader!=null) loader.cancel();
                        if(evaluated!=null) setAdapters();
                    }
                }
            });

            // Same date and location parameters as the first request; only the endpoint differs.
            String url_evaluated = "https://api.university.example/back/api/" +  "Evaluacion/" + Login.getInstance(getContext()).getLogin().getNumero_emplid() + "/ClasesAlumno";

            ReSTClient rester_evaluted = new ReSTClient(url_evaluated);
            ReSTRequest request_evaluted = new ReSTRequest(Request.Method.GET,"");
            request_evaluted.addParameter("fecha",this.date);

            request_evaluted.addParameter("latitud",latlongs[0]);
            request_evaluted.addParameter("longitud",latlongs[1]);
            request_evaluted.addParameter("direccion",latlongs[2]);
            request_evaluted.addParameter("SO", "android");

            rester_evaluted.execute(request_evaluted, new ReSTCallback() {
                @Override
                public void onSuccess(ReSTResponse response) {
                    if(!isAdded()) return;
                    checkResponseEvaluated(response.body);
                }
                @Override
                public void onError(ReSTResponse response) {
                    if(!isAdded()) return;
                    // The first failure here marks error, shows the list the other request
                    // already delivered and stops the loader; an alert is shown only if the other
                    // request already failed.
                    if(!error){
                        error = true;
                        if(toEvaluate!=null) setAdapters();
                        if(loader!=null) loader.cancel();

                    }else{
                        makeErrorAlert("","No se puede completar su petición. Por favor revise su conexión a Internet.");
                    }
                }
            });



        }else{
            // Out-of-range branch: the held date is dropped, and the pager gets an empty adapter
            // so earlier tabs disappear before the notice opens.
            date=null;
            pager.setAdapter(new AbsencePageAdapter(getChildFragmentManager()));
            SimpleDialog d = new SimpleDialog.Builder(getContext())
                    .setTitle("")
                    .setContent("La fecha seleccionada esta fuera del rango permitido", Gravity.LEFT)
                    .setBtnConfirmText("Aceptar")
                    .setBtnConfirmTextColor("#FF9C00")
                    .onConfirm(new SimpleDialog.BtnCallback(){
                        @Override
                        public void onClick(SimpleDialog src, SimpleDialog.BtnAction btn) {
                            src.cancel();
                            if (loader != null) loader.cancel();
                        }
                    });
            d.show();
        }

    }



    /**
     * Handles the to-evaluate answer. When "Exito" is true, each "Dato" element becomes a Schedule
     * through parse(). Tabs are built only if the other list already arrived or the other request
     * failed; otherwise the list is stored for the other callback. For example, if this answers
     * first with success, it just stores; a later evaluated success then sees toEvaluate set and
     * calls setAdapters.
     */
    public void checkResponseToEvaluate(String body){

        if(JsonBuilder.stringToJson(body).optBoolean("Exito")){

            toEvaluate = new ArrayList<>();
            JSONArray values =  JsonBuilder.stringToJson(body).optJSONArray("Dato");
            for(int i = 0; i < values.length(); i++){
                toEvaluate.add(new Schedule(values.optJSONObject(i)).parse());
            }
            if(toEvaluate==null||toEvaluate.size()==0) errorMessage= JsonBuilder.stringToJson(body).optString("Mensaje");

            if(evaluated!=null || error){
                setAdapters();
            }


        }else{
            // First failure of the load: it shows the other list if it is already here, and it
            // sets error so that a later success of the other request builds the tabs alone.
            if(!error){
                if(evaluated!=null) {
                    setAdapters();
                }
                this.error = true;
            }else{
                // Both requests failed: empty the pager and show this response's message, unless
                // the other failure's alert is already up.
                pager.setAdapter(new AbsencePageAdapter(getChildFragmentManager()));
                makeErrorAlert("",JsonBuilder.stringToJson(body).optString("Mensaje"));
            }

        }

    }


    /**
     * Mirror of checkResponseToEvaluate for the evaluated list. Here each "Dato" element is
     * wrapped in a ClassEvaluation without a parse step.
     */
    public void checkResponseEvaluated(String body){

        if(JsonBuilder.stringToJson(body).optBoolean("Exito")){

            evaluated = new ArrayList<>();
            JSONArray values =  JsonBuilder.stringToJson(body).optJSONArray("Dato");
            for(int i = 0; i < values.length(); i++){
                evaluated.add(new ClassEvaluation(values.optJSONObject(i)));
            }
            if(evaluated==null||evaluated.size()==0) errorMessage= JsonBuilder.stringToJson(body).optString("Mensaje");

            if((toEvaluate!=null)|| error){
                setAdapters();
            }


        }else{
            // First failure: the to-evaluate list is shown if present, and the flag tells the
            // still-pending request to show its own list.
            if(!error){
                if(toEvaluate!=null) {
                    setAdapters();
                }
                error = true;
            }else{
                // Both requests failed, so the pager is emptied and this response's message goes
                // to the once-per-load alert.
                pager.setAdapter(new AbsencePageAdapter(getChildFragmentManager()));
                makeErrorAlert("", JsonBuilder.stringToJson(body).optString("Mensaje"));
            }

        }

    }

    /**
     * Called once both sides are settled, or after a failure.
     */
    public void setAdapters(){
        // Both lists are empty: the alert uses errorMessage, which stays "" if no successful empty
        // response set it. Clearing date keeps a recreated view from reloading this day.
        if((toEvaluate == null||toEvaluate.size()==0)&&(evaluated == null||evaluated.size()==0)){

            makeErrorAlert("",errorMessage );
            date = null;
            pager.setAdapter(new AbsencePageAdapter(getChildFragmentManager()));

        }else{
            adapter = new AbsencePageAdapter(getChildFragmentManager());
            ClassEvaluationListFragment f = null;
            // Only non-empty lists get a page, always "POR EVALUAR" before "EVALUADAS", so the
            // pager has one or two tabs.
            if(toEvaluate != null && toEvaluate.size()>0) {
                f = new ClassEvaluationListFragment(getActivity(), toEvaluate);
                adapter.addFragment(f, "POR EVALUAR");
            }

            if(evaluated != null && evaluated.size()>0) {
                // The constructor taking true is used only for the evaluated list.
                f = new ClassEvaluationListFragment(getActivity(), evaluated,true);
                adapter.addFragment(f, "EVALUADAS");
            }

            pager.setAdapter(new AbsencePageAdapter(getChildFragmentManager()));
            pager.setAdapter(adapter);
            // Bound after the adapter is set, so the tab titles come from the adapter's pages.
            evaluation_tabs.setupWithViewPager(pager);
            if(loader!=null) loader.cancel();

        }
    }


    /**
     * Confirming also cancels the loader, so any error path that ends in this alert stops the
     * spinner. Shown once per load, so failures of both requests give one alert.
     */
    private void makeErrorAlert(String title, String message) {
        // The first caller in a load wins. Later messages, including the second request's error,
        // are dropped until initClassEvaluation resets the flag.
        if(errorShown) return;
        errorShown = true;
        SimpleDialog d = new SimpleDialog.Builder(getContext())
                .setTitle(title)
                .setContent(message, Gravity.LEFT)
                .setBtnConfirmText("Aceptar")
                .setBtnConfirmTextColor("#FF9C00")
                .onConfirm(new SimpleDialog.BtnCallback(){
                    @Override
                    public void onClick(SimpleDialog src, SimpleDialog.BtnAction btn) {
                        src.cancel();
                        if (loader != null) loader.cancel();
                    }
                });

        d.show();
    }

    // Only dates within the current week (weeks starting on Monday) are accepted
    private boolean validDate(String date){
        // A null or unparseable date throws inside the try and gives false, which leads to the
        // out-of-range notice.
        try{
            DateFormat df = new SimpleDateFormat("yyyy.MM.dd");
            Calendar calendar = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();

            // The hyphens become dots to fit the "yyyy.MM.dd" pattern, so "2024-3-5"-shaped input,
            // such as a year then month 3 and day 5, parses as that day.
            Date date2 = df.parse(date.replace('-','.'));
            calendar2.setTime(date2);
            // With Monday as the first day, a Sunday belongs to the week that started six days
            // earlier. So last Sunday fails the check on any day from Monday on.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar2.setFirstDayOfWeek(Calendar.MONDAY);
            Integer year = calendar.get(Calendar.YEAR);
            Integer week = calendar.get(Calendar.WEEK_OF_YEAR);
            Integer year2 = calendar2.get(Calendar.YEAR);
            Integer week2 = calendar2.get(Calendar.WEEK_OF_YEAR);
            // Year and week number must both match today's; the same week number in another year
            // is rejected.
            return year.equals(year2) && week.equals(week2);
        }catch (Exception e){
            return false;
        }
    }


    /**
     * Reads the location the same way initClassEvaluation does and stores it in data5 before
     * run(), because the listener reads data5 only once a key is ready.
     */
    private void sendClima(){
        String latlong = Wherebouts.getData5(getContext(), getActivity());
        if(latlong.equals("")){

            String[] localization = Wherebouts.getStringData5(getContext());
            latlong = Wherebouts.getData5(getContext(),localization);
        }
        data5 = latlong;

        Dynamics dynamic = new Dynamics();
        dynamic.listener = new DynamicsListener() {
            @Override
            public void onReady(String key) {
                // The student number and institution are joined with no separator before
                // encryption.
                String data1 = Login.getInstance(getContext()).getLogin().getNumero_emplid() +
                        Login.getInstance(getContext()).getLogin().getMiInstitucion();
                String data4 = null;
                try {
                    data1 = Crypto.AES_Encode(data1,key);
                    data4 = Crypto.AES_Encode("android",key);
                    ReSTClient rester = new ReSTClient("https://apps.university.example/students/webservicenew/webserviceclima.php");
                    ReSTRequest request = new ReSTRequest(Request.Method.GET,"");
                    request.addHeader("Accept","application/json");
                    request.addHeader("Content-Type","application/json");
                    request.addParameter("data1",data1);
                    request.addParameter("data4",data4);
                    // Every parameter is encrypted with the same key passed to onReady.
                    request.addParameter("data5",Crypto.AES_Encode(data5,key));

                    // Both callbacks are empty, so the report's outcome never changes the screen.
                    rester.execute(request, new ReSTCallback() {
                        @Override
                        public void onSuccess(ReSTResponse response) {
                        }

                        @Override
                        public void onError(ReSTResponse response) {
                        }
                    });
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                    e.printStackTrace();
                }
            }
        };
        dynamic.run();
    }

}
