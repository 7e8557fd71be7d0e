/*
 * Shows one list of class-evaluation data in a RecyclerView, and the constructor used decides
 * which. The two-argument one gives the scheduled classes still to evaluate, and the
 * three-argument one gives the finished evaluations when its flag is true, each with its own
 * adapter.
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

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ClassEvaluation.ClassToEvaluateAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ClassEvaluation.EvaluatedClassAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Schedule;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.ClassEvaluation;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * One tab of the class evaluation: the classes still to evaluate, or the evaluated ones.
 */
public class ClassEvaluationListFragment extends Fragment {
    private FragmentActivity activity;
    private ArrayList<Schedule> toEvaluate;
    private ArrayList<ClassEvaluation> evaluated;
    /**
     * False unless the three-argument constructor sets it; onCreateView reads only this flag to
     * choose both list and adapter.
     */
    private boolean isEvaluated = false;

    public ClassEvaluationListFragment(FragmentActivity activity, ArrayList<Schedule> toEvaluate) {
        this.activity = activity;
        this.toEvaluate = toEvaluate;
    }

    /**
     * With isEvaluated false the evaluations are kept but not shown; toEvaluate, left null here,
     * goes to ClassToEvaluateAdapter instead.
     */
    public ClassEvaluationListFragment(FragmentActivity activity, ArrayList<ClassEvaluation> evaluated, boolean isEvaluated) {
        this.activity = activity;
        this.evaluated = evaluated;
        this.isEvaluated = isEvaluated;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_evaluation_list, container, false);
        RecyclerView rv_list = view.findViewById(R.id.rv_class_evaluation_list);
        // A vertical list laid out with the stored activity as context.
        rv_list.setLayoutManager(new LinearLayoutManager(activity));
        // EvaluatedClassAdapter gets ClassEvaluation records, while ClassToEvaluateAdapter gets
        // Schedule entries.
        if (isEvaluated)
            rv_list.setAdapter(new EvaluatedClassAdapter(activity, evaluated));
        else
            rv_list.setAdapter(new ClassToEvaluateAdapter(activity, toEvaluate));
        return view;
    }
}
