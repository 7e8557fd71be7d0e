/*
 * Builds one schedule row per subject, filling in its name, its classroom with a "Salón " prefix,
 * and a start and end hour. Each call inflates a new row and wraps it in a ViewHolder that finds
 * its four text views on first use and keeps them. A subject whose schedule reads "Sin horario"
 * shows those two words across the hour fields instead of times.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.ScheduleSubjectTime;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

public class ScheduleAdapter extends ArrayAdapter<ScheduleSubjectTime> {

    private Context context;
    String data3 = null;
    public ScheduleAdapter(Context context, ArrayList<ScheduleSubjectTime> objects) {
        super(context, R.layout.fragment_schedule_list_item, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ScheduleSubjectTime subject = getItem(position);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // A fresh row is inflated every time, so convertView is ignored and each holder starts
        // empty.
        View rowView = layoutInflater.inflate(R.layout.fragment_schedule_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(rowView);
        rowView.setTag(viewHolder);

        viewHolder.getSubjectName().setText(subject.getName());

        // Classroom 12 shows as "Salón 12".
        viewHolder.getSubjectClassroom().setText("Salón "+subject.getClassroom());

        // The exact text "Sin horario" is split over both hour fields, showing "Sin" as the start
        // and "Horario" as the end.
        if (subject.getSchedule().equals("Sin horario")) {
                viewHolder.getStarHour().setText("Sin");
                viewHolder.getEndHour().setText("Horario");
        }else{
            // The start and end come from the first two schedule parts, so parts {"08:00",
            // "09:30"} give start "08:00" and end "09:30"; a null array or one with fewer than two
            // parts leaves both fields blank.
            viewHolder.getStarHour().setText(subject.getScheduleParts()!=null && subject.getScheduleParts().length>=2?
                    String.valueOf(subject.getScheduleParts()[0]):"");
            viewHolder.getEndHour().setText(subject.getScheduleParts()!=null && subject.getScheduleParts().length>=2?
                    String.valueOf(subject.getScheduleParts()[1]):"");
        }

        return rowView;
    }

    /**
     * Each getter finds its text view by id on the first call and returns the cached view after
     * that.
     */
    public class ViewHolder{
        private View row;
        private TextView starHour = null;
        private TextView endHour = null;
        private TextView subjectName = null;
        private TextView subjectClassroom = null;

        public ViewHolder(View row){
            this.row = row;
        }

        public TextView getStarHour(){
            if(starHour == null){
                starHour = (TextView) row.findViewById(R.id.subject_start);
            }
            return starHour;
        }

        public TextView getEndHour(){
            if(endHour == null){
                endHour = (TextView) row.findViewById(R.id.subject_end);
            }
            return endHour;
        }

        public TextView getSubjectName(){
            if(subjectName == null){
                subjectName = (TextView) row.findViewById(R.id.subject_name);
            }
            return subjectName;
        }

        public TextView getSubjectClassroom(){
            if(subjectClassroom == null){
                subjectClassroom = (TextView) row.findViewById(R.id.subject_classroom);
            }
            return subjectClassroom;
        }

    }

}
