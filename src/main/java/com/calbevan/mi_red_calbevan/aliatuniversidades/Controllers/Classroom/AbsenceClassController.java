/*
 * Loads one class's absences and its absence requests, then shows each non-empty list in its own
 * tab. Every resume resets the shared state and starts two GET requests at once, one for the
 * absence history and one for the justification requests. The two answers can arrive in either
 * order, so each handler keeps its list and builds the tabs only when the other side has already
 * answered or failed. The fields error and errorShown are shared by both callbacks, so at most one
 * alert is shown per load. The class must be set through the constructor, and onCreateView must
 * run before onResume.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.AbsencePageAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Fragment.AbsenceListFragment;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.AbsenceDateModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.AssistanceDateModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.ClassModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.brouding.simpledialog.SimpleDialog;
import com.google.android.material.tabs.TabLayout;
import com.leo.simplearcloader.SimpleArcDialog;

import java.util.ArrayList;

import org.json.JSONArray;

public class AbsenceClassController extends Fragment {
    private FragmentManager fm;
    private ClassModel model;
    private ViewPager pager;
    private TabLayout absence_tabs;

    /**
     * Set when either request fails. The other side's handler then builds the tabs or shows an
     * alert on its own, without waiting.
     */
    private boolean error;
    /**
     * Set by makeErrorAlert, which does nothing once it is true. This keeps each load to a single
     * alert and a single pop of the back stack.
     */
    private boolean errorShown;
    /**
     * Null means not yet answered or failed. A non-null list, even an empty one, means the server
     * reported success.
     */
    private ArrayList<AbsenceDateModel> solicitudes;
    private ArrayList<AssistanceDateModel> historial;

    private AbsencePageAdapter adapter = null;
    /**
     * Holds the server message from a successful answer with no entries. setAdapters shows it when
     * both lists are empty; if both answers are empty, the one that arrives last wins.
     */
    private String errorMessage = "";

    private SimpleArcDialog loader = null;

    /**
     * Stores the class whose id builds both request URLs; a null class makes onCreateView pop the
     * screen instead of loading.
     */
    public AbsenceClassController(ClassModel m) {
        super();
        model = m;
    }

    /**
     * For the system, which recreates the screen with this constructor; the class isn't kept, so
     * a recreated screen goes back to the list of classes.
     */
    public AbsenceClassController() {
        super();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_absence_class_controller, container, false);

        // Implementación de la función del Botón de regresar
        final View backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Recreated by the system without its class: back to the list.
        if (model == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return view;
        }

        pager = view.findViewById(R.id.pager);
        absence_tabs = view.findViewById(R.id.absence_tabs);

        TextView classSubject = view.findViewById(R.id.a_list_subject);
        classSubject.setText(model.getSubject().getName());
        TextView classTeacher = view.findViewById(R.id.a_list_days);
        classTeacher.setText("Profesor/a: "+model.getTeacher());

        // Kept for makeErrorAlert, which pops this screen after its alert is confirmed.
        fm = getFragmentManager();

        // Created here and first shown in initAbsence, which relies on onCreateView having run
        // first.
        loader = App.getLoader(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen reloads both lists.
        initAbsence();
    }

    /**
     * Resets the flags and lists first, so leftovers from an earlier load cannot trigger tabs or
     * hide an alert.
     */
    private void initAbsence() {
        error = false;
        errorShown = false;
        solicitudes = null;
        historial = null;

        loader.show();

        String url = "https://teachers-app.example/back/api/";
        // For example, employee id 123 and class id 45 give ".../Asistencia/123/45/Inasistencias".
        url = url.concat("Asistencia/"+Login.getInstance(getContext()).getLogin().getNumero_emplid()+"/"+model.getId()+"/Inasistencias");
        ReSTClient request = new ReSTClient(url);
        request.execute(new ReSTRequest(Request.Method.GET, ""), new ReSTCallback() {
            @Override
            public void onSuccess(ReSTResponse res) {
                // An answer that arrives after the screen was left is dropped.
                if (!isAdded()) {
                    return;
                }
                checkResponseAbsence(res.body);
            }
            @Override
            public void onError(ReSTResponse res) {
                if (!isAdded()) {
                    return;
                }
                // Both requests share these flags, so when both fail only one alert is shown and
                // the loader is closed once; a server failure before this one showed none.
                if (!errorShown) {
                    error = true;
                    makeErrorAlert("", "No se puede completar su petición. Por favor revise su conexión a Internet.");

                    if (loader != null) {
                        loader.cancel();
                    }
                }
            }
        });

        url = "https://teachers-app.example/back/api/";
        // Same employee and class path as the first request, ending in the requests endpoint.
        url = url.concat("Justificacion/"+Login.getInstance(getContext()).getLogin().getNumero_emplid()+"/"+model.getId()+"/SolicitudesXClaseAlumno");
        ReSTClient request2 = new ReSTClient(url);
        request2.execute(new ReSTRequest(Request.Method.GET, ""), new ReSTCallback() {
            @Override
            public void onSuccess(ReSTResponse res) {
                if (!isAdded()) {
                    return;
                }
                checkResponseValidated(res.body);
            }
            @Override
            public void onError(ReSTResponse res) {
                if (!isAdded()) {
                    return;
                }
                if (!errorShown) {
                    error = true;
                    makeErrorAlert("", "No se puede completar su petición. Por favor revise su conexión a Internet.");

                    if (loader != null) {
                        loader.cancel();
                    }
                }
            }
        });
    }

    /**
     * On success, parses every entry of "Dato" into the history list. For example, if two absences
     * arrive while the requests call is still pending, they are stored and no tabs are built yet;
     * the requests handler then sees historial set and builds the tabs.
     */
    public void checkResponseAbsence(String body) {
        if (JsonBuilder.stringToJson(body).optBoolean("Exito")) {
            historial = new ArrayList<>();
            JSONArray data = JsonBuilder.stringToJson(body).optJSONArray("Dato");
            for (int i=0; i<data.length(); i++) {
                historial.add(new AssistanceDateModel(data.optJSONObject(i)).parse());
            }
            if (historial == null || historial.size() == 0) {
                errorMessage = JsonBuilder.stringToJson(body).optString("Mensaje");
            }

            // Builds now if the requests side has already parsed its list or has failed; otherwise
            // that side's handler will build.
            if (solicitudes != null || error) {
                setAdapters();
            }
        } else {
            // The server reported failure. If the other side has not failed, tabs are built with
            // its list when it has already arrived, and error is set so that side builds alone
            // when it arrives later.
            if (!error) {
                if (solicitudes != null) {
                    setAdapters();
                }
                error = true;
            } else {
                // Both sides have failed, so the server message is shown (unless the other
                // failure's alert is already up) and no tabs are built.
                makeErrorAlert("Algo salió mal", JsonBuilder.stringToJson(body).optString("Mensaje"));
            }
        }
    }

    /**
     * Mirror of checkResponseAbsence for the requests list, with the roles of historial and
     * solicitudes swapped.
     */
    public void checkResponseValidated(String body) {
        if (JsonBuilder.stringToJson(body).optBoolean("Exito")) {
            solicitudes = new ArrayList<>();
            JSONArray data = JsonBuilder.stringToJson(body).optJSONArray("Dato");
            for (int i=0; i<data.length(); i++) {
                solicitudes.add(new AbsenceDateModel(data.optJSONObject(i)).parse());
            }
            if (solicitudes == null || solicitudes.size() == 0) {
                errorMessage = JsonBuilder.stringToJson(body).optString("Mensaje");
            }

            if (historial != null || error) {
                setAdapters();
            }
        } else {
            if (!error) {
                if (historial != null) {
                    setAdapters();
                }
                error = true;
            } else {
                makeErrorAlert("Algo salió mal", JsonBuilder.stringToJson(body).optString("Mensaje"));
            }
        }
    }

    /**
     * If both lists are missing or empty, the stored server message is shown as an alert, which
     * ends the screen. Otherwise one tab is added for each non-empty list; for example, 3 absences
     * and 0 requests give a single "Inasistencias" tab. The loader is closed in both cases.
     */
    private void setAdapters(){
        if ((historial == null || historial.size() == 0) && (solicitudes == null || solicitudes.size() == 0)) {
            makeErrorAlert("", errorMessage);
        } else {
            adapter = new AbsencePageAdapter(getChildFragmentManager());
            if (historial != null && historial.size() > 0) {
                AbsenceListFragment lista = new AbsenceListFragment(getActivity(), historial);
                adapter.addFragment(lista, "Inasistencias");
            }

            if (solicitudes != null && solicitudes.size() > 0) {
                AbsenceListFragment listaSolicitudes = new AbsenceListFragment(getActivity(), solicitudes, true);
                adapter.addFragment(listaSolicitudes, "Solicitudes");
            }
            adapter.notifyDataSetChanged();

            pager.setAdapter(new AbsencePageAdapter(getChildFragmentManager()));
            pager.setAdapter(adapter);

            // Called after the adapter is attached, so the tabs take their titles from the
            // adapter's pages.
            absence_tabs.setupWithViewPager(pager);
        }

        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * Every alert ends the screen: confirming closes the dialog and the loader, then pops this
     * fragment off the back stack. Shown once per load, so the screen is popped once.
     */
    private void makeErrorAlert(String title, String content) {
        if (errorShown) {
            return;
        }
        errorShown = true;
        new SimpleDialog.Builder(getContext())
            .setTitle(title)
            .setContent(content, Gravity.LEFT)
            .setBtnConfirmText("Aceptar")
            .setBtnConfirmTextColor("#FF9C00")
            .onConfirm(new SimpleDialog.BtnCallback() {
                @Override
                public void onClick(@NonNull SimpleDialog dialog, @NonNull SimpleDialog.BtnAction action) {
                    dialog.cancel();
                    if (loader != null) {
                        loader.cancel();
                    }
                    // Uses the manager saved in onCreateView to leave this screen.
                    fm.popBackStack();
                }
            }).show();
    }
}
