/*
 * Shows a list of Schedule entries as rows with teacher, hour, days and subject, and lets the user
 * open the evaluation screen for a class. onCreateViewHolder inflates each row, MyViewHolder looks
 * up its views once, and onBindViewHolder fills them for one schedule. The evaluate button gets a
 * click listener only once the schedule's start date has been reached; before that it is hidden. A
 * click casts the stored context to FragmentActivity and passes an EvaluateClassController for
 * that schedule to FragmentChanger under the tag "TOEVALUATE".
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ClassEvaluation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation.EvaluateClassController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Schedule;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adaptador de materias a evaluar
 */
public class ClassToEvaluateAdapter extends RecyclerView.Adapter<ClassToEvaluateAdapter.MyViewHolder> {
    /**
     * The caller's list is stored as given, not copied, so getItemCount and onBindViewHolder
     * always read its current contents.
     */
    private ArrayList<Schedule> mDataset;
    /**
     * Must be a FragmentActivity at click time, because the button listener casts it to get the
     * support FragmentManager; any other Context throws ClassCastException.
     */
    private Context context;


    public ClassToEvaluateAdapter(Context context, ArrayList<Schedule> mDataset)
    {
        this.context=context;
        this.mDataset=mDataset;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_to_evaluate_item, parent, false);
        return new MyViewHolder(v);
    }

    /**
     * Implementación del item por clase a evaluar
     *
     * @param holder instancia de ViewHolder
     * @param position número de iteración
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Declared final so the anonymous click listener below can capture this schedule.
        final Schedule option=mDataset.get(position);

        holder.context=context;

        holder.teacher.setText("Profesor/a: "+option.getEmployee().getName());
        holder.schedule.setText(option.getClassModel().getHour());
        holder.days.setText(option.getClassModel().getDays());
        holder.subject.setText(option.getClassModel().getSubject().getName());

        // Current moment in the device's default time zone, compared against the schedule start
        // instant.
        final Calendar today=Calendar.getInstance();
        Calendar initialDate= Calendar.getInstance();
        initialDate.setTime(option.getDateStart().toDate());

        // compareTo is at least 0 when now is at or after the start instant. For example, a start
        // of yesterday gives 1 and the button works, while a start of tomorrow gives -1 and the
        // button is hidden.
        if (today.compareTo(initialDate)>=0){

            holder.btn_evaluar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager= ((FragmentActivity) context).getSupportFragmentManager();
                    FragmentChanger.changeFragment("TOEVALUATE", new EvaluateClassController(option),fragmentManager);
                }
            });
        }
        else{

            // Visibility is never set back to VISIBLE, but getItemViewType gives every position
            // its own view type, so this holder is only ever rebound to this same row.
            holder.btn_evaluar.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, and RecyclerView reuses a
        // holder only within one view type. State left by one bind, such as a hidden button or a
        // listener, therefore never reaches another row, at the cost of no cross-row recycling.
        return position;
    }
    /**
     * Caches the row's views, found by id once when the row is inflated, so binding does no
     * lookups.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView subject;
        public TextView teacher;
        public TextView days;
        public TextView schedule;
        public TextView period;
        public Context context;
        public Button btn_evaluar;

        public MyViewHolder(@NonNull View view) {
            super(view);

            subject = view.findViewById(R.id.class_evaluation_subject);
            days = view.findViewById(R.id.class_evaluation_days);
            schedule = view.findViewById(R.id.class_evaluation_schedule);
            teacher = view.findViewById(R.id.class_evaluation_teacher);
            period = view.findViewById(R.id.class_evaluation_period);
            btn_evaluar=view.findViewById(R.id.btn_evaluar);

        }

    }
}
