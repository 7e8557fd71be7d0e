/*
 * Shows one list of absence data in a RecyclerView, picking the list and the adapter by how the
 * fragment was built. The two-argument constructor gives the attendance history, and the
 * three-argument one gives the justification requests when its flag is true.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.AbsenceListAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.AbsenceDateModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.AssistanceDateModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * One tab of a class's absences: the months of its absences, or of its justification requests.
 */
public class AbsenceListFragment extends Fragment {
    private FragmentActivity activity;
    private ArrayList<AssistanceDateModel> history;
    private ArrayList<AbsenceDateModel> requests;
    /**
     * False unless the three-argument constructor sets it; this flag alone chooses the list that
     * onCreateView shows.
     */
    private boolean isRequest = false;

    public AbsenceListFragment(FragmentActivity activity, ArrayList<AssistanceDateModel> history) {
        this.activity = activity;
        this.history = history;
    }

    /**
     * With isRequest false the requests are kept but not shown; the history, left null here, goes
     * to the adapter instead.
     */
    public AbsenceListFragment(FragmentActivity activity, ArrayList<AbsenceDateModel> requests, boolean isRequest) {
        this.activity = activity;
        this.requests = requests;
        this.isRequest = isRequest;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_absence_list, container, false);
        RecyclerView rv_list = view.findViewById(R.id.rv_absence_list);
        // A vertical list laid out with the stored activity as context.
        rv_list.setLayoutManager(new LinearLayoutManager(activity));
        // The request adapter takes a trailing true; the history adapter does not.
        if (isRequest)
            rv_list.setAdapter(new AbsenceListAdapter(activity, requests, activity, true));
        else
            rv_list.setAdapter(new AbsenceListAdapter(activity, history, activity));
        return view;
    }
}
