/*
 * Shows a class the student has already rated: the schedule's subject, teacher, days and hour in
 * the header, and the stored grade as an icon, a text and a color. The views are bound in
 * onCreateView and then filled once from the model in initEvaluatedClass. Both the back and accept
 * buttons only pop this screen off the back stack.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.ClassEvaluation;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

public class EvaluatedClassController extends Fragment {

    private TextView evaluation_header_subject, evaluation_header_teacher, evaluation_header_days, evaluation_header_schedule, tv_evaluated;
    private ImageView ic_evaluated;
    /**
     * Final, and null after the system recreates the fragment, which leaves every header and grade
     * view as the layout defines it.
     */
    private final ClassEvaluation model;

    public EvaluatedClassController(ClassEvaluation model){
        this.model = model;
    }

    /**
     * For the system, which recreates the screen with this constructor; the evaluation isn't kept,
     * so the model is null.
     */
    public EvaluatedClassController(){
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_evaluated_class_controller, container, false);
        // Back and accept do the same thing; this screen has nothing to save.
        view.findViewById(R.id.backButton).setOnClickListener(view1 -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        view.findViewById(R.id.btn_accept).setOnClickListener(view1 -> {
           getActivity().getSupportFragmentManager().popBackStack();
        });

        evaluation_header_subject = view.findViewById(R.id.evaluation_header_subject);
        evaluation_header_teacher = view.findViewById(R.id.evaluation_header_teacher);
        evaluation_header_days = view.findViewById(R.id.evaluation_header_days);
        evaluation_header_schedule = view.findViewById(R.id.evaluation_header_schedule);
        tv_evaluated = view.findViewById(R.id.tv_evaluated);
        ic_evaluated = view.findViewById(R.id.ic_evaluated);
        // Runs after all six views are bound, since it writes to each of them.
        initEvaluatedClass();
        return view;
    }

    private void initEvaluatedClass(){
        if (model!=null){
            evaluation_header_subject.setText(model.getSchedule().getClassModel().getSubject().getName());
            // Same "Profesor/a: " prefix as the rating screen's header.
            String teacher = "Profesor/a: "+model.getSchedule().getEmployee().getName();
            evaluation_header_teacher.setText(teacher);
            evaluation_header_days.setText(model.getSchedule().getClassModel().getDays());
            evaluation_header_schedule.setText(model.getSchedule().getClassModel().getHour());
        }

        // Without a model the grade keeps the layout's icon and text too.
        if (model==null){
            return;
        }

        // Grade ids 1 to 4 match the selection values EvaluateClassController posts and use the
        // same icons, strings and colors as its confirm dialog; any other id matches no case and
        // keeps the layout's defaults.
        switch (model.getEvaluationGrade().getId()){
            case 1:
                ic_evaluated.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_excelente_on));
                tv_evaluated.setText(getContext().getText(R.string.excelente_e_inspirador_a));
                // Context.getColor(int) exists only from API 23 on; older devices keep the
                // layout's text color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tv_evaluated.setTextColor(getContext().getColor(R.color.cerulean));
                }
                break;
            case 2:
                ic_evaluated.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_buena_on));
                tv_evaluated.setText(getContext().getText(R.string.muy_buen_cumplimiento));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tv_evaluated.setTextColor(getContext().getColor(R.color.green));
                }
                break;
            case 3:
                ic_evaluated.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_mala_on));
                tv_evaluated.setText(getContext().getText(R.string.buen_cumplimiento_pero_necesita_mejorar));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tv_evaluated.setTextColor(getContext().getColor(R.color.light_orange));
                }
                break;
            case 4:
                ic_evaluated.setImageDrawable(getContext().getDrawable(R.drawable.ic_mrad_exp_pesima_on));
                tv_evaluated.setText(getContext().getText(R.string.requiere_mejora_inmediata));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tv_evaluated.setTextColor(getContext().getColor(R.color.red));
                }
                break;
        }
    }
}
