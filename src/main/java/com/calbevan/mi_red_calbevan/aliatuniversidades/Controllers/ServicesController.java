/*
 * Shows ServicesAdapter rows in a vertical list inside the shared module layout, with a back
 * button that pops the fragment back stack. Unlike PagosController, it leaves the layout's title
 * and icon as the layout defines them.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ServicesAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

public class ServicesController extends Fragment {
    private ImageView imageView;
    private RecyclerView rv_servicios;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_module_controller, container, false);
        imageView = view.findViewById(R.id.backButton);
        // The list lives under the shared rv_module ID of fragment_module_controller.
        rv_servicios = view.findViewById(R.id.rv_module);

        initServicios();
        return view;
    }

    private void initServicios() {
        // Built only from the activity, with no items passed in.
        ServicesAdapter servicesAdapter = new ServicesAdapter(getActivity());
        LinearLayoutManager llmv = new LinearLayoutManager(getActivity());
        rv_servicios.setLayoutManager(llmv);
        rv_servicios.setAdapter(servicesAdapter);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
