/*
 * Shows a Wi-Fi module screen: onCreateView sets the module title and icon, finds the back button
 * and list, then initCalbevanWifi fills the list. Unlike the token-based screens, it needs no
 * token, encryption or login data, since the adapter is built from the activity alone.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.CalbevanWifiAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

public class CalbevanWifiController extends Fragment {

    private ImageView imageView;
    private RecyclerView rv_module;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_module_controller, container, false);

        TextView moduleTitle = view.findViewById(R.id.moduleTitle);
        moduleTitle.setText(getText(R.string.wifi_calbevan));

        ImageView moduleImage = view.findViewById(R.id.moduleImage);
        moduleImage.setImageResource(R.drawable.ic_ico_wifi);

        // Both views must be found before initCalbevanWifi, which uses them straight away.
        imageView = view.findViewById(R.id.backButton);
        rv_module = view.findViewById(R.id.rv_module);
        initCalbevanWifi();

        return view;

    }

    private void initCalbevanWifi() {

        // The adapter rows are shown in a vertical LinearLayoutManager list.
        final CalbevanWifiAdapter calbevanWifiAdapter = new CalbevanWifiAdapter(getActivity());

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv_module.setLayoutManager(llm);
        rv_module.setAdapter(calbevanWifiAdapter);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the activity's latest back-stack entry to return to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

}
