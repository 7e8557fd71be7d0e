/*
 * Lists ClassModel entries as rows with subject, teacher and an absence status worked out from the
 * class's schedules. hasAbsence scans the schedules, and onBindViewHolder then shows either
 * "Existen inasistencias" with the reject icon in red or "Sin inasistencias" with the approve icon
 * in dark blue. Each row's button passes that ClassModel to an AbsenceClassController, shown
 * through FragmentChanger under the tag "ABSENCEHISTORY". Every position is its own view type, so
 * holders are reused only for the same row.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.AbsenceClassController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.ClassModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Schedule;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * Adapter of classes and their absence status; each row's button opens the absence history for
 * that class.
 */
public class AbsenceAdapter extends RecyclerView.Adapter<AbsenceAdapter.MyViewHolder> {
    /**
     * Stored as passed in; each entry is one class row.
     */
    private ArrayList<ClassModel> mDataset;
    /**
     * Loads drawables and colours, and is cast to FragmentActivity on click, so it must be a
     * FragmentActivity.
     */
    private Context context;


    public AbsenceAdapter(Context context, ArrayList<ClassModel> mDataset) {
        this.context = context;
        this.mDataset = mDataset;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.absence_item,viewGroup,false);
        return new MyViewHolder(view);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {
        final ClassModel option=mDataset.get(i);

        holder.title.setText(option.getSubject().getName());
        holder.absence_teacher.setText("Profesor/a: "+option.getTeacher());
        // Stores the class id on the holder alongside the views for this row.
        holder.id=option.getId();
        holder.context=context;

        // One flagged schedule is enough to show the absence state; an empty schedule list shows
        // "Sin inasistencias".
        if (hasAbsence(option.getSchedules())){
            holder.absence_status.setText("Existen inasistencias");
            holder.absence_ico_status.setImageDrawable(context.getDrawable(R.drawable.ic_mra_icono_rechazar));
            // Context.getColor(int) only exists from API level 23, so on older devices the text
            // keeps the colour from the layout.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                holder.absence_status.setTextColor(context.getColor(R.color.red));
            }

        } else{
            holder.absence_status.setText("Sin inasistencias");
            holder.absence_ico_status.setImageDrawable(context.getDrawable(R.drawable.ic_mra_icono_aprobar));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                holder.absence_status.setTextColor(context.getColor(R.color.dark_blue));
            }

        }

        // The final option is captured so the history screen opens for the class bound to this
        // row.
        holder.btnVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager= ((FragmentActivity) context).getSupportFragmentManager();
                FragmentChanger.changeFragment("ABSENCEHISTORY", new AbsenceClassController(option),fragmentManager);
            }
        });



    }

    /**
     * Returns true at the first schedule whose isAbsences() is true and false if none is,
     * including for an empty list. For example, flags false, true, false return true on the second
     * item without reading the third. A null list throws when the loop starts.
     */
    private boolean hasAbsence(ArrayList<Schedule> schedules)
    {
        for(Schedule schedule:schedules)
        {
            if (schedule.isAbsences()){
                return true;
            }
        }
        return false;
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so a holder keeps the status
        // colour and icon of its one row.
        return position;
    }

    /**
     * Caches the row's views once; the click listener and status are applied per bind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder
    {
        public String id;

        public TextView title;
        public TextView absence_teacher;
        public TextView absence_status;
        public Context context;
        public View show;
        public Button btnVer;
        public ImageView absence_ico_status;

        public MyViewHolder(@NonNull View view) {
            super(view);
            title=view.findViewById(R.id.absence_title);
            absence_teacher=view.findViewById(R.id.absence_teacher);
            absence_status=view.findViewById(R.id.absence_status);
            btnVer=view.findViewById(R.id.absence_button);
            absence_ico_status=view.findViewById(R.id.absence_ico_status);

        }
    }

}
