/*
 * Shows records grouped by month: each row is a month label above a nested RecyclerView of that
 * month's entries. The isRequest flag picks the mode. When it is true, each item is an
 * AbsenceDateModel whose getAbsences() goes to an AbsenceRequestAdapter. When it is false, each
 * item is an AssistanceDateModel whose getAssistances() goes to an AbsenceHistoryAdapter. The
 * constructor used sets the flag, and each bind casts the raw list element to match it.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.AbsenceDateModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.AssistanceDateModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * Adaptador de lista de asistencias y faltas
 */
public class AbsenceListAdapter extends RecyclerView.Adapter<AbsenceListAdapter.MyViewHolder> {
    /**
     * A raw list so both constructors can store their own element type; the elements must match
     * isRequest or the cast in onBindViewHolder throws ClassCastException.
     */
    private ArrayList mDataset;
    private Context context;
    private Activity activity;
    /**
     * Replaced on every history-mode bind, so it only refers to the nested adapter of the last
     * bound row.
     */
    private AbsenceHistoryAdapter historyAdapter;
    /**
     * Replaced on every request-mode bind, in the same way as historyAdapter.
     */
    private AbsenceRequestAdapter requestAdapter;
    private boolean isRequest;


    /**
     * The caller sets the mode; passing false with a list of AbsenceDateModel would fail on the
     * first bind.
     */
    public AbsenceListAdapter(Context context, ArrayList<AbsenceDateModel> mDataset, Activity activity, boolean isRequest) {
        this.context = context;
        this.activity = activity;
        this.mDataset = mDataset;
        this.isRequest = isRequest;
    }

    /**
     * Always history mode, because this list holds AssistanceDateModel items.
     */
    public AbsenceListAdapter(Context context, ArrayList<AssistanceDateModel> mDataset, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.mDataset = mDataset;
        this.isRequest = false;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.absence_list, viewGroup, false);
        return new MyViewHolder(view);
    }

    /**
     * Implementación del item por asistencia y falta
     *
     * @param view instancia de ViewHolder
     * @param i número de iteración
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder view, int i) {

        if (isRequest) {
            AbsenceDateModel model = (AbsenceDateModel) mDataset.get(i);
            view.month.setText(model.getMonth());

            // A new nested adapter is built on each bind, so the inner list always shows the
            // current row's month. The activity is only passed along in request mode.
            requestAdapter = new AbsenceRequestAdapter(context, model.getAbsences(), activity);

            // A new vertical LinearLayoutManager on each bind; its orientation also sets the
            // divider direction.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.rv_list.getContext(),
                    layoutManager.getOrientation());
            // The divider decoration is added on the holder's first bind only.
            if (view.rv_list.getItemDecorationCount() == 0) view.rv_list.addItemDecoration(dividerItemDecoration);

            view.rv_list.setLayoutManager(layoutManager);
            view.rv_list.setAdapter(requestAdapter);

        } else {
            // History mode expects AssistanceDateModel items, as provided by the three-argument
            // constructor.
            AssistanceDateModel model = (AssistanceDateModel) mDataset.get(i);
            view.month.setText(model.getMonth());

            historyAdapter = new AbsenceHistoryAdapter(context, model.getAssistances());

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.rv_list.getContext(),
                    layoutManager.getOrientation());
            // Same guard as in request mode: without it, each rebind of a holder would add another
            // divider to the nested list, so the divider lines would stack.
            if (view.rv_list.getItemDecorationCount() == 0) view.rv_list.addItemDecoration(dividerItemDecoration);

            view.rv_list.setLayoutManager(layoutManager);
            view.rv_list.setAdapter(historyAdapter);

        }


    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is the view type, so each month row keeps its own holder and nested list.
        return position;
    }

    /**
     * Holds the month label and the nested list that each bind fills with a fresh adapter.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public TextView month;
        public RecyclerView rv_list;

        public MyViewHolder(@NonNull View view) {
            super(view);

            month = view.findViewById(R.id.month);
            rv_list = view.findViewById(R.id.rv_history);
        }

    }


}
