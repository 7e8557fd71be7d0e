/*
 * Lists the logged-in user's classes for absence tracking. onCreateView gets the loader and calls
 * initAbsence, so the list loads once each time the view is created, not on every resume.
 * initAbsence gets a "latitude|longitude|address" string from Wherebouts, falling back to stored
 * data, and sends its parts as parameters on the GET request for classes. On success,
 * checkResponse fills the RecyclerView with the parsed classes. A network or server failure shows
 * an alert whose confirmation pops the screen.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.AbsenceAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.ClassModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;
import com.brouding.simpledialog.SimpleDialog;
import com.leo.simplearcloader.SimpleArcDialog;

import java.util.ArrayList;

import org.json.JSONArray;

public class AbsenceController extends Fragment {
    private FragmentManager fm;
    private RecyclerView rv_absence;
    private AbsenceAdapter absenceAdapter;
    private ImageView imageView;

    private SimpleArcDialog loader = null;

    public AbsenceController() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_absence_controller, container, false);

        // Implementación de la función del Botón de regresar
        final View backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        rv_absence = view.findViewById(R.id.rv_absence);

        // Kept for makeErrorAlert, which pops this screen after its alert is confirmed.
        fm = getFragmentManager();

        loader = App.getLoader(getActivity());

        // Called after the loader and list view are set, since initAbsence and its callbacks use
        // both.
        initAbsence();
        return view;
    }

    public void initAbsence() {
        loader.show();

        // The stored coordinates are only read when this call returns an empty string.
        String coord = Wherebouts.getData5(getContext(), getActivity());
        if (coord.equals("")) {
            String[] storedCoord = Wherebouts.getStringData5(getContext());
            coord = Wherebouts.getData5(getContext(), storedCoord);
        }
        // The pipe is escaped because split takes a regex, where a bare pipe means
        // alternation; -1 keeps an empty address. For example, "a|b|" gives three fields.
        String[] coords = coord.split("\\|", -1);

        String url = "https://teachers-app.example/back/api/";
        url = url.concat("Clase/"+Login.getInstance(getContext()).getLogin().getNumero_emplid()+"/ClasesAlumno");
        ReSTClient request = new ReSTClient(url);
        ReSTRequest req = new ReSTRequest(Request.Method.GET, "");
        // Coordinates are sent only when the string splits into exactly three fields. For example,
        // "19.4|-99.1" gives two fields, so all three parameters are sent as "error".
        if (coords.length == 3) {
            req.addParameter("latitud", coords[0]);
            req.addParameter("longitud", coords[1]);
            req.addParameter("direccion", coords[2]);
        } else {
            req.addParameter("latitud", "error");
            req.addParameter("longitud", "error");
            req.addParameter("direccion", "error");
        }
        // Sent on every request, whether or not the coordinates split correctly.
        req.addParameter("SO", "android");

        request.execute(req, new ReSTCallback() {
            @Override
            public void onSuccess(ReSTResponse res) {
                checkResponse(res.body);
            }
            @Override
            public void onError(ReSTResponse res) {
                makeErrorAlert("", "No se puede completar su petición. Por favor revise su conexión a Internet.");
            }
        });
    }

    /**
     * On success, parses every entry of "Dato" into ClassModel objects and attaches them to the
     * list with a vertical layout and dividers. On failure, shows the server's "Mensaje" as an
     * alert.
     */
    private void checkResponse(String body) {
        if (JsonBuilder.stringToJson(body).optBoolean("Exito")) {
            ArrayList<ClassModel> lista = new ArrayList<>();
            JSONArray data = JsonBuilder.stringToJson(body).optJSONArray("Dato");
            for (int i=0; i<data.length(); i++) {
                lista.add(new ClassModel(data.optJSONObject(i)).parse());
            }
            absenceAdapter = new AbsenceAdapter(getContext(), lista);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv_absence.getContext(), layoutManager.getOrientation());
            rv_absence.addItemDecoration(dividerItemDecoration);
            rv_absence.setLayoutManager(layoutManager);
            rv_absence.setAdapter(absenceAdapter);

            // The loader is closed here only on success; on failure it stays up until the alert is
            // confirmed.
            if (loader != null) {
                loader.cancel();
            }
        } else {
            makeErrorAlert("", JsonBuilder.stringToJson(body).optString("Mensaje"));
        }
    }

    /**
     * Has no once-only guard, so each failure shows its own dialog. Confirming closes the dialog
     * and the loader, then pops this fragment off the back stack.
     */
    private void makeErrorAlert(String title, String content) {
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
                        fm.popBackStack();
                    }
                }).show();
    }
}
