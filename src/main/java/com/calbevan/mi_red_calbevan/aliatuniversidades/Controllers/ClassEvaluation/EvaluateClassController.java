/*
 * Shows one class schedule for the logged-in student to rate, lets them pick one of four grade
 * icons, confirms the choice in a dialog and posts it as JSON to the evaluation endpoint. Tapping
 * an icon stores its grade in selection. The send button reads selection to fill the confirm
 * dialog, and accepting there builds the body from the model, the login's student id and
 * selection, then queues a POST. The loader shown on accept is cancelled only by the alert that
 * reports the outcome, and confirming that alert also pops this screen off the back stack. The
 * back button does not leave at once but asks the student to stay and evaluate.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.App;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Schedule;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brouding.simpledialog.SimpleDialog;
import com.leo.simplearcloader.SimpleArcDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EvaluateClassController extends Fragment {

    /**
     * The four grade icons; after any tap exactly one shows its "on" drawable and resetSelection
     * has grayed the other three.
     */
    private ImageView evaluation_ico_excellent, evaluation_ico_good, evaluation_ico_bad, evaluation_ico_terrible;
    private TextView evaluation_header_subject, evaluation_header_teacher, evaluation_header_days, evaluation_header_schedule ;
    private Button btn_send;
    /**
     * Schedule being rated; null after the system recreates the fragment through the no-argument
     * constructor, in which case the header keeps the layout's text and sending ends in an error
     * alert.
     */
    private Schedule model;
    /**
     * 0 means no grade chosen yet; each icon tap overwrites it, so only the last tap counts.
     */
    private int selection = 0;

    /**
     * Fetched from App in onCreateView, shown when the student accepts the confirm dialog, and
     * cancelled only in makeErrorAlert's confirm.
     */
    private SimpleArcDialog loader = null;
    public  EvaluateClassController(Schedule model){
        this.model = model;

    }

    /**
     * For the system, which recreates the screen with this constructor; the schedule isn't kept,
     * so the model stays null.
     */
    public  EvaluateClassController(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_evaluate_class_controller, container, false);
        // Leaving is not immediate: the dialog lets the student stay (Aceptar) or pop this screen
        // (Salir).
        view.findViewById(R.id.backButton).setOnClickListener((v )-> {
            showImportantMessage(getContext(), getActivity().getSupportFragmentManager());
        });
        loader = App.getLoader(getActivity());

        evaluation_header_subject = view.findViewById(R.id.evaluation_header_subject);
        evaluation_header_teacher = view.findViewById(R.id.evaluation_header_teacher);
        evaluation_header_days = view.findViewById(R.id.evaluation_header_days);
        evaluation_header_schedule = view.findViewById(R.id.evaluation_header_schedule);
        evaluation_ico_excellent = view.findViewById(R.id.evaluation_ico_excellent);
        evaluation_ico_good = view.findViewById(R.id.evaluation_ico_good);
        evaluation_ico_bad= view.findViewById(R.id.evaluation_ico_bad);
        evaluation_ico_terrible = view.findViewById(R.id.evaluation_ico_terrible);
        btn_send = view.findViewById(R.id.btn_send);
        // Must run after every view above is bound, since it sets text and listeners on them.
        initEvaluateClass();
        return view;
    }

    private void initEvaluateClass() {

        // Without a model the header views keep whatever the layout defines.
        if (model!=null){

            evaluation_header_subject.setText(model.getClassModel().getSubject().getName());
            String teacher = "Profesor/a: "+model.getEmployee().getName();
            evaluation_header_teacher.setText(teacher);
            evaluation_header_days.setText(model.getClassModel().getDays());
            evaluation_header_schedule.setText(model.getClassModel().getHour());
        }

        evaluation_ico_excellent.setOnClickListener( (v)-> {
            // Graying all four first keeps a single icon lit; e.g. tapping good after excellent
            // leaves excellent gray and selection at 2.
            resetSelection();
            selection = 1;
            evaluation_ico_excellent.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_excelente_on));
        });

        evaluation_ico_good.setOnClickListener( (v)-> {
            resetSelection();
            selection = 2;
            evaluation_ico_good.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_buena_on));
        });

        evaluation_ico_bad.setOnClickListener( (v)-> {
            resetSelection();
            selection  = 3;
            evaluation_ico_bad.setImageDrawable((getContext().getDrawable(R.drawable.ic_mrad_exp_mala_on)));
        });

        evaluation_ico_terrible.setOnClickListener((v) -> {
            resetSelection();
            selection = 4;
            evaluation_ico_terrible.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_pesima_on));
        });

        // The confirm dialog is inflated fresh on each tap, so its icon and text match selection
        // at that moment; with selection 0 no case matches and the layout's defaults show.
        btn_send.setOnClickListener( (view) -> {
            AlertDialog dialog;

            View alertLayout = getLayoutInflater().inflate(R.layout.class_evaluation_dialog,null);

            ImageView dialogIcon = alertLayout.findViewById(R.id.evaluation_dialog_icon);
            TextView dialogText = alertLayout.findViewById(R.id.evaluation_dialog_text);
            Button btn_accept = alertLayout.findViewById(R.id.btn_accept);

            switch (selection){
                case 1:
                    dialogIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_excelente_on));
                    dialogText.setText(getContext().getText(R.string.excelente_e_inspirador_a));
                    // Context.getColor(int) exists only from API 23 on; older devices keep the
                    // layout's text color.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        dialogText.setTextColor(getContext().getColor(R.color.cerulean));
                    }
                    break;
                case 2:
                    dialogIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_buena_on));
                    dialogText.setText(getContext().getText(R.string.muy_buen_cumplimiento));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        dialogText.setTextColor(getContext().getColor(R.color.green));
                    }
                    break;
                case 3:
                    dialogIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_mala_on));
                    dialogText.setText(getContext().getText(R.string.buen_cumplimiento_pero_necesita_mejorar));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        dialogText.setTextColor(getContext().getColor(R.color.light_orange));
                    }
                    break;
                case 4:
                    dialogIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_pesima_on));
                    dialogText.setText(getContext().getText(R.string.requiere_mejora_inmediata));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        dialogText.setTextColor(getContext().getColor(R.color.red));
                    }
                    break;
            }
            // The listeners below capture this dialog, so it is created and shown before they are
            // set.
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext()).setView(alertLayout);
            dialog = alert.create();
            dialog.show();

            btn_accept.setOnClickListener((view1 -> {
                // Grades run from 1 to 4: with no icon tapped nothing is posted.
                if (selection == 0) {
                    dialog.dismiss();
                    makeErrorAlert("Algo salió mal", "Selecciona una calificación para tu clase");
                    return;
                }
                // The loader goes up before the dialog closes and stays until makeErrorAlert's
                // confirm cancels it, on success or failure alike.
                loader.show();
                dialog.dismiss();
                uploadEvaluation();
            }));

            Button btn_modify = alertLayout.findViewById(R.id.btn_modify);
            // Modify only closes the dialog and keeps selection, so the student can tap another
            // icon and press send again.
            btn_modify.setOnClickListener( view12 -> dialog.dismiss());
        });
    }

    /**
     * Puts all four icons back to their gray drawables; callers then light the tapped one.
     */
    private void resetSelection(){
        evaluation_ico_excellent.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_excelente_gris));
        evaluation_ico_good.setImageDrawable((getContext().getDrawable(R.drawable.ic_mrad_exp_buena_gris)) );
        evaluation_ico_bad.setImageDrawable((getContext().getDrawable(R.drawable.ic_mrad_exp_mala_gris)) );
        evaluation_ico_terrible.setImageDrawable((getContext().getDrawable(R.drawable.ic_mrad_exp_pesima_gris)) );
    }
    /**
     * Sends the evaluation; the success and error listeners both end in makeErrorAlert, so every
     * outcome shows a dialog whose confirm leaves the screen.
     */
    private void uploadEvaluation(){
        String url = "https://school-api.example/back/api/".concat("Evaluacion");
        JSONObject objeto = CreateJsonModel();

        if (objeto != null) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST, url, objeto, response -> checkResponseUpload(response.toString()), error -> makeErrorAlert("","No se puede completar su petición. Por favor revise su conexión a Internet.")) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Declares the body as UTF-8 JSON.
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            return headers;
                        }
                    };

            // A new queue is made for each upload, tied to the activity.
            RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
            requestQueue.add(jsonObjectRequest);
            // 120 * 1000 = 120000 ms timeout, and the 0 retries mean a failed POST is reported
            // once and not resent.
            int socketTimeout = 120 * 1000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);
        } else {
            // Nothing to post (no model): the alert closes the loader shown on accept.
            makeErrorAlert("Algo salió mal", "Intentalo de nuevo");
        }
    }
    /**
     * Success rests on the response's Exito flag; optBoolean reads false when the flag is missing,
     * so such an answer is shown as a failure with the Mensaje text, or an empty string when that
     * is absent too.
     */
    private void checkResponseUpload(String response){
        JSONObject jsonResponse = JsonBuilder.stringToJson(response);
        if(jsonResponse.optBoolean("Exito")){
            makeErrorAlert("Exito", "Su evaluación ha sido enviada");
        }else{
            makeErrorAlert("Algo salió mal", JsonBuilder.stringToJson(response).optString("Mensaje"));
        }
    }
    /**
     * Builds {"schedule":{"id":…},"student":{"id":…},"evaluationGrade":{"id":…}}. Any exception,
     * including one from a null model, returns null, and the caller then sends nothing and says so.
     */
    private JSONObject CreateJsonModel(){
        try {
            JSONObject postObject = new JSONObject();
            JSONObject scheduleObj = new JSONObject();
            JSONObject studentObj = new JSONObject();
            JSONObject evalualtionGradeObj  = new JSONObject();
            // Throws when model is null, which the catch turns into a null result.
            scheduleObj.put("id",model.getId());
            // The student is identified by the stored login's Numero_emplid.
            studentObj.put("id", Login.getInstance(getContext()).getLogin().getNumero_emplid());
            // The grade id posted is the raw selection: 1 excellent, 2 good, 3 bad, 4 terrible.
            // EvaluatedClassController maps these same ids back to icons. With no icon tapped
            // (0) the send button's dialog posts nothing.
            evalualtionGradeObj.put("id",selection);
            postObject.put("schedule", scheduleObj);
            postObject.put("student", studentObj);
            postObject.put("evaluationGrade", evalualtionGradeObj);
            return postObject;
        }catch (Exception ex){
            return null;
        }
    }
    /**
     * Shows every outcome, success included; confirming closes it, cancels the loader if one was
     * fetched, and pops this screen off the back stack.
     */
    private void makeErrorAlert(String title, String message){
        new SimpleDialog.Builder(getContext())
                .setTitle(title)
                .setContent(message, 3)
                .setBtnConfirmText("Aceptar")
                .setBtnConfirmTextColor("#FF9C00")
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                        simpleDialog.cancel();
                        if (loader!=null){
                            loader.cancel();
                        }
                        // Runs after any alert is confirmed, so the student returns to the
                        // previous screen even after a failed send.
                        getActivity().getSupportFragmentManager().popBackStack();

                    }
                })
                .show();
    }
    /**
     * Static and uses only its arguments, so it needs no instance; confirm just closes the dialog,
     * while cancel also pops fm's back stack.
     */
    public static void showImportantMessage(Context context, FragmentManager fm){
        new SimpleDialog.Builder(context)
                .setTitle("Mensaje importante")
                .setContent("Para nosotros es muy importante tu opinión, por favor evalúa tu clase.", 3)
                .setBtnConfirmText("Aceptar")
                .setBtnConfirmTextColor("#FF9C00")
                .setBtnCancelText("Salir")
                .setBtnCancelTextColor("#FF9C00")
                .onConfirm(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                        simpleDialog.cancel();
                    }
                })
                .onCancel(new SimpleDialog.BtnCallback() {
                    @Override
                    public void onClick(SimpleDialog simpleDialog, SimpleDialog.BtnAction btnAction) {
                        simpleDialog.cancel();
                        fm.popBackStack();
                    }
                })
                .show();
    }
}
