/*
 * Shows absence records as rows, each with a formatted class date and a status button whose
 * colour, label and icon follow the absence status id. The adapter reads the list it was given on
 * every bind and count. Tapping a row's status button replaces the current fragment with a
 * justification request screen built from that row's absence, reaching the fragment manager
 * through the adapter's context.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.JustificationRequestController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.AbsenceModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class AbsenceRequestAdapter extends RecyclerView.Adapter<AbsenceRequestAdapter.MyViewHolder>{
    /**
     * Only the reference is stored, so later changes made through the caller's list are what
     * getItemCount and onBindViewHolder read.
     */
    private ArrayList<AbsenceModel> mDataset;
    private Context context;

    /**
     * The id and context fields are not set here; onBindViewHolder fills them for each row.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView day, subject;
        public Button status;
        public int id;
        public Context context;
        public MyViewHolder(View v) {
            super(v);
            day = v.findViewById(R.id.day);
            subject = v.findViewById(R.id.subject);
            status = v.findViewById(R.id.status);
        }
    }

    /**
     * The context must be a FragmentActivity, because the status button's click handler casts it
     * to reach the support fragment manager.
     */
    public AbsenceRequestAdapter(Context context, ArrayList<AbsenceModel> myDataset, Activity a) {
        this.context = context;
        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AbsenceRequestAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.absence_request_item, parent, false);

        return new AbsenceRequestAdapter.MyViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView only reuses a
        // holder at the position it was first bound to.
        return position;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final AbsenceModel option = mDataset.get(position);

        // Formats the weekday and month names in Mexican Spanish, in UTC, so the day shown does
        // not shift with the device's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd, MMMM yyyy", new Locale("es","MX"));
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] array = sdf.format(option.getAssistance().getDateClass().toDate()).split(" ");
        // Capitalizes each space-separated token and lowercases the rest, e.g. "lunes" becomes
        // "Lunes"; a token such as "05," stays unchanged because a digit has no case.
        for (int n = 0; n < array.length; n++)
        {
            array[n] = array[n].substring(0, 1).toUpperCase() + array[n].substring(1).toLowerCase();
        }
        String date = String.join(" ", array);
        holder.day.setText(date);
        holder.id = option.getId();
        holder.context = context;

        // Status ids 1, 2 and 3 map to pending, approved and rejected; any other id leaves the
        // button as it was inflated.
        if (option.getAbsenceStatus().getId() == 1){
            holder.status.setBackground(context.getDrawable(R.drawable.orange_button_rounded));
            holder.status.setText("Pendiente");
            Drawable leftDrawable = context.getResources().getDrawable(R.drawable.ic_mra_icono_pendiente_blanco);
            // setCompoundDrawables draws a drawable using its own bounds, so they are set first: a
            // 40 by 40 icon shifted 10 pixels right.
            leftDrawable.setBounds(10, 0, 50, 40);
            holder.status.setCompoundDrawables(leftDrawable, null, null, null);
        }

        if (option.getAbsenceStatus().getId() == 2){
            holder.status.setBackground(context.getDrawable(R.drawable.blue_button_rounded));
            holder.status.setText("Aprobada");
            Drawable leftDrawable = context.getResources().getDrawable(R.drawable.ic_mra_icono_aprobar_blanco);
            leftDrawable.setBounds(10, 0, 50, 40);
            holder.status.setCompoundDrawables(leftDrawable, null, null, null);
        }

        if (option.getAbsenceStatus().getId() == 3){
            holder.status.setBackground(context.getDrawable(R.drawable.red_button_rounded));
            holder.status.setText("Rechazada");
            Drawable leftDrawable = context.getResources().getDrawable(R.drawable.ic_mra_icono_rechazar_blanco);
            leftDrawable.setBounds(10, 0, 50, 40);
            holder.status.setCompoundDrawables(leftDrawable, null, null, null);
        }

        holder.status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // To access support fragment manager
                FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                // The anonymous listener captures this row's absence, so the justification screen
                // receives the same record the row displays.
                FragmentChanger.changeFragment("ABSENCEREQUEST", new JustificationRequestController(option), fm);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
