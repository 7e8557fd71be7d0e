/*
 * Shows the Mi Aula module on the shared module layout with its own title and icon. It hands the
 * list to MiAulaAdapter, which builds the options from the activity. The back button pops the
 * fragment back stack.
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

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.MiAulaAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

/**
 * Mi Aula module on the shared module layout, with its own title and icon, listing the
 * MiAulaAdapter options.
 */
public class MiAulaController extends Fragment {
    private ImageView imageView;
    private RecyclerView rv_module;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MiAulaController() {}

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_module_controller, container, false);
        TextView moduleTitle = view.findViewById(R.id.moduleTitle);
        moduleTitle.setText(getText(R.string.mi_aula));
        ImageView moduleImage = view.findViewById(R.id.moduleImage);
        moduleImage.setImageResource(R.drawable.ic_ico_mi_aula);
        imageView = view.findViewById(R.id.backButton);
        rv_module = view.findViewById(R.id.rv_module);

        // This must run after both views are found, because it uses rv_module and imageView.
        initMiAula();

        return view;
    }

    private void initMiAula() {
        // The adapter gets the activity, not this fragment, as its context.
        MiAulaAdapter miAulaAdapter = new MiAulaAdapter(getActivity());
        LinearLayoutManager llmv = new LinearLayoutManager(getActivity());
        rv_module.setLayoutManager(llmv);
        rv_module.setAdapter(miAulaAdapter);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping returns to the screen that opened this module.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
