/*
 * Shows a list of Assistance records as rows holding the class date as capitalized Spanish
 * (Mexico) text, plus a button to request a justification. Each date is formatted in UTC with full
 * weekday and month names, split on spaces, has each word capitalized, and is joined back
 * together. The button passes the bound record to a JustificationRequestController through
 * FragmentChanger under the tag "ABSENCEREQUEST". AbsenceListAdapter creates this adapter as the
 * nested list for one month's group.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.JustificationRequestController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Assistance;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adaptador de historial de asistencias
 */
public class AbsenceHistoryAdapter extends RecyclerView.Adapter<AbsenceHistoryAdapter.MyViewHolder> {

    /**
     * The records to show, stored as passed in; one row per record.
     */
    private ArrayList<Assistance> mDataset;
    private Context context;


    public AbsenceHistoryAdapter(Context context, ArrayList<Assistance> mDataset) {
        this.context = context;
        this.mDataset = mDataset;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.absence_history_item, viewGroup, false);
        return new MyViewHolder(view);
    }

    /**
     * Implementación del item de historial de asistencias
     *
     * @param view instancia de ViewHolder
     * @param i número de iteración
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder view, int i) {


        // The lambda below captures this variable, which works because it is never reassigned.
        Assistance assistance = mDataset.get(i);

        // Built on each bind; the es-MX locale gives lowercase weekday and month names, which the
        // loop below capitalizes.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd, MMMM yyyy", new Locale("es", "MX"));
        // Formatting in UTC takes the calendar day from the stored instant as UTC, so the shown
        // day does not shift with the device's time zone near midnight.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String completeDate = formatter.format(assistance.getDateClass().toDate());

        // The pattern puts single spaces between weekday, "dd,", month and year, so the split
        // gives non-empty words and substring(0, 1) below cannot fail.
        String[] words = completeDate.split(" ");

        for (int j = 0; j < words.length; j++) {

            // Upper-cases the first character and lower-cases the rest. For example, "lunes"
            // becomes "Lunes", while "05," is unchanged because digits and commas have no case.
            words[j] = words[j].substring(0, 1).toUpperCase() + words[j].substring(1).toLowerCase();
        }

        // String.join is only available from API level 26, which matches the API O requirement on
        // this method.
        String date = String.join(" ", words);

        view.day.setText(date);
        view.context = context;

        // The context must be a FragmentActivity here, or the cast throws ClassCastException.
        view.justificar.setOnClickListener(view1 -> {
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentChanger.changeFragment("ABSENCEREQUEST", new JustificationRequestController(assistance), fragmentManager);

        });

    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position keeps each holder bound to a single row.
        return position;
    }

    /**
     * Holds the date label and the justification button for one row.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView day;
        public Context context;
        public Button justificar;

        public MyViewHolder(@NonNull View view) {
            super(view);
            day = view.findViewById(R.id.day);
            justificar = view.findViewById(R.id.justify);

        }
    }


}
