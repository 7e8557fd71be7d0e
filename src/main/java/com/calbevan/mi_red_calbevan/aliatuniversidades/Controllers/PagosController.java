/*
 * Shows the payments module in the shared module layout. It sets that layout's title to the
 * payments string and its icon to the payments drawable, then fills the list with a
 * PaymentsAdapter in a vertical LinearLayoutManager. The back button pops the fragment back stack.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.PaymentsAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

public class PagosController extends Fragment {
    private ImageView imageView;
    private RecyclerView rv_module;

    public PagosController() {}

    /**
     * Both parameters are ignored, so the result is the same as calling the no-argument
     * constructor.
     */
    public static PagosController newInstance(String param1, String param2) {
        PagosController fragment = new PagosController();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_module_controller, container, false);
        TextView moduleTitle = view.findViewById(R.id.moduleTitle);
        // fragment_module_controller is also inflated by ServicesController, so the title and icon
        // are set here for this module.
        moduleTitle.setText(getText(R.string.pagos));
        ImageView moduleImage = view.findViewById(R.id.moduleImage);
        moduleImage.setImageResource(R.drawable.ic_ico_pagos);
        imageView = view.findViewById(R.id.backButton);
        // Found before initPagos, which attaches the layout manager and adapter to this view.
        rv_module = view.findViewById(R.id.rv_module);

        initPagos();

        return view;
    }

    private void initPagos() {
        // No items are passed in; the adapter is built only from the activity, given as both
        // arguments.
        PaymentsAdapter paymentsAdapter = new PaymentsAdapter(getActivity(), getActivity());
        LinearLayoutManager llmv = new LinearLayoutManager(getActivity());
        rv_module.setLayoutManager(llmv);
        rv_module.setAdapter(paymentsAdapter);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
