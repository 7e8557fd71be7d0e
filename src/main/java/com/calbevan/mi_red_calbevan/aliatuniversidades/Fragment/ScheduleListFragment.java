/*
 * Shows one tab's list of schedule entries. The constructor keeps the host activity, the entries
 * and a virtual flag. onCreateView inflates the layout, fills its ListView through
 * ScheduleAdapter, and shows or hides the note view according to that flag.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ScheduleAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.ScheduleSubjectTime;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * One weekday tab of the schedule. A virtual schedule (Monday to Sunday) also shows a note above
 * the subjects.
 */
public class ScheduleListFragment extends Fragment {
    private FragmentActivity activity;
    private ArrayList<ScheduleSubjectTime> subjects;
    private Boolean virtual;

    public ScheduleListFragment(FragmentActivity activity, ArrayList<ScheduleSubjectTime> subjects, Boolean virtual) {
        this.activity = activity;
        // A null list becomes an empty one, so the adapter is never handed null.
        this.subjects = subjects != null ? subjects : new ArrayList<ScheduleSubjectTime>();
        this.virtual = virtual;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        ListView lv_schedule = view.findViewById(R.id.lv_schedule);
        lv_schedule.setAdapter(new ScheduleAdapter(activity, subjects));
        // Boolean.TRUE.equals treats a null flag as false, so the note is hidden instead of an
        // unboxing exception being thrown.
        view.findViewById(R.id.schedule_virtual).setVisibility(Boolean.TRUE.equals(virtual) ? View.VISIBLE : View.GONE);
        return view;
    }
}
