/*
 * Shows the service desk menu on the shared module layout, with its own title and icon. A private
 * RecyclerView adapter lists the MesaServiciosModel options, and a tap passes the option id to
 * open, which replaces the content through FragmentChanger. The back button pops the fragment back
 * stack.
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ConsultaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosEscolaresController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosFinancierosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosTiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.C;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.MesaServiciosModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * Service desk menu on the shared module layout: my tickets and the three kinds of new request,
 * opening the same screens as the drawer's service desk group.
 */
public class MesaServiciosController extends Fragment {
    /**
     * The header's back button, wired in onCreateView.
     */
    private ImageView imageView;
    /**
     * The list of desk options.
     */
    private RecyclerView rv_module;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_module_controller, container, false);
        TextView moduleTitle = view.findViewById(R.id.moduleTitle);
        moduleTitle.setText(getText(R.string.mesaServicios));
        ImageView moduleImage = view.findViewById(R.id.moduleImage);
        moduleImage.setImageResource(R.drawable.ic_ico_mesa_servicio);
        imageView = view.findViewById(R.id.backButton);
        rv_module = view.findViewById(R.id.rv_module);

        rv_module.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The options are rebuilt each time the view is created.
        rv_module.setAdapter(new MesaAdapter(MesaServiciosModel.getOptions(getActivity())));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping returns to whatever screen put this menu on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    /**
     * Ids 1 to 4 each open one desk screen. Any other id does nothing.
     */
    private void open(int id) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        switch (id) {
            case 1:
                FragmentChanger.changeFragment(C.CONSULTAM_FRAGMENT, new ConsultaController(), fm);
                break;
            case 2:
                FragmentChanger.changeFragment(C.SERVICIOF_FRAGMENT, new ServiciosFinancierosController(), fm);
                break;
            case 3:
                FragmentChanger.changeFragment(C.SERVICIOE_FRAGMENT, new ServiciosEscolaresController(), fm);
                break;
            case 4:
                FragmentChanger.changeFragment(C.SERVICIOTI_FRAGMENT, new ServiciosTiController(), fm);
                break;
        }
    }

    /**
     * The adapter is an inner, non-static class so its click listener can call the fragment's open
     * method.
     */
    private class MesaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<MesaServiciosModel> options;

        MesaAdapter(ArrayList<MesaServiciosModel> options) {
            this.options = options;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_item, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the row. Its label is
            // looked up on each bind.
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final MesaServiciosModel option = options.get(position);
            ((TextView) holder.itemView.findViewById(R.id.textItem)).setText(option.getTextLabel());
            // Odd rows get the coloured background, as in the other module menus.
            if (position % 2 != 0)
                holder.itemView.setBackgroundResource(R.drawable.module_item_colored);
            // The listener is reset on every bind so the tap always carries the id of the option
            // shown.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(option.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is the size of the option list.
            return options.size();
        }

        /**
         * One view type per position, so a striped holder is never reused for another row.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }
}
