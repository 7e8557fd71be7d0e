/*
 * Shows finished ClassEvaluation records as rows with the teacher, hour, days and subject taken
 * from each record's schedule, plus an icon picked by the evaluation grade id. The rows follow the
 * same flow as the evaluate list: inflate, cache the views in MyViewHolder, then fill them in
 * onBindViewHolder. Each row's button always opens an EvaluatedClassController for its record
 * through FragmentChanger under the tag "EVALUATEDCLASS". getItemViewType returns the position, so
 * a holder is never shared between rows.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ClassEvaluation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation.EvaluatedClassController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.ClassEvaluation;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * Adaptador de materias evaluadas
 */
public class EvaluatedClassAdapter extends RecyclerView.Adapter<EvaluatedClassAdapter.MyViewHolder> {
    /**
     * Held by reference as passed to the constructor; its size is the row count.
     */
    private ArrayList<ClassEvaluation> mDataset;
    /**
     * Used to load the grade icons and, on click, cast to FragmentActivity for navigation, so it
     * must be a FragmentActivity.
     */
    private Context context;

    public EvaluatedClassAdapter(Context context, ArrayList<ClassEvaluation> mDataset) {
        this.context = context;
        this.mDataset = mDataset;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.evaluated_class_item, parent, false);
        return new MyViewHolder(v);
    }

    /**
     * Implementación del item por clase evaluada
     *
     * @param holder instancia de ViewHolder
     * @param position número de iteración
     */
    @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables"})
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final ClassEvaluation option = mDataset.get(position);
        holder.context = context;


        // Every getter in these chains is dereferenced directly, so a record whose schedule,
        // employee, class model or subject is null throws a NullPointerException while binding.
        holder.teacher.setText("Profesor/a: " + option.getSchedule().getEmployee().getName());
        holder.schedule.setText(option.getSchedule().getClassModel().getHour());
        holder.days.setText(option.getSchedule().getClassModel().getDays());
        holder.subject.setText(option.getSchedule().getClassModel().getSubject().getName());

        // Grade ids 1 to 4 map to the excelente, buena, mala and pesima drawables. For example, id
        // 2 shows ic_mrad_exp_buena_on. Any other id matches no case and leaves the icon the
        // layout defines.
        switch (option.getEvaluationGrade().getId()) {

            case 1:
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_mrad_exp_excelente_on));
                break;
            case 2:
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_mrad_exp_buena_on));
                break;
            case 3:
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_mrad_exp_mala_on));
                break;
            case 4:
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_mrad_exp_pesima_on));
                break;


        }


        // Set on every bind, regardless of the grade, and it captures the final option so the
        // controller gets this row's record.
        holder.btn_ver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                FragmentChanger.changeFragment("EVALUATEDCLASS", new EvaluatedClassController(option), fragmentManager);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Per-position view types keep each holder tied to one row, so an icon set for one record
        // is never shown on another.
        return position;
    }

    /**
     * Holds the row's views, found once in the constructor.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public int id;
        public TextView subject;
        public TextView teacher;
        public TextView days;
        public TextView schedule;
        public TextView period;
        public Context context;
        public Button btn_ver;
        public ImageView icon;

        public MyViewHolder(@NonNull View view) {
            super(view);

            subject = view.findViewById(R.id.class_evaluation_subject);
            days = view.findViewById(R.id.class_evaluation_days);
            schedule = view.findViewById(R.id.class_evaluation_schedule);
            teacher = view.findViewById(R.id.class_evaluation_teacher);
            period = view.findViewById(R.id.class_evaluation_period);
            btn_ver = view.findViewById(R.id.btn_ver);
            icon = view.findViewById(R.id.class_evaluation_icon);

        }

    }
}
