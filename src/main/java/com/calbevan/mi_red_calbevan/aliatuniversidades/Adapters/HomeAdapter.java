/*
 * Shows the home grid of HomeModel options, which are loaded once in the constructor. Each bound
 * cell shows the option's icon and label. A tap passes the option's id to open, which swaps the
 * main content through FragmentChanger using the activity's support fragment manager. The service
 * desk entry also reads the stored login to choose between the desk menu and its notice.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ActividadesController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ApoyosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.BolsaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.CalbevanWifiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation.ClassEvaluationListController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ContactoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.MesaModalController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MesaServiciosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MiAulaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.PagosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ServicesController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.C;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.HomeModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * Home grid built from HomeModel options. A tap dispatches on the option's id, not on its
 * position, because ids 4 and 5 are missing for CALBEVAN.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {
    /**
     * This context both loads the options and is cast to FragmentActivity on each tap, so it must
     * be a FragmentActivity.
     */
    private Context context;
    private ArrayList<HomeModel> mDataset;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;

        public MyViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.homeImage);
            textView = v.findViewById(R.id.homeText);
        }
    }

    public HomeAdapter(Context context) {
        this.context = context;
        // The options are read once here. A later change to them needs a new adapter.
        this.mDataset = HomeModel.getOptions(context);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final HomeModel option = mDataset.get(position);
        holder.imageView.setImageResource(option.getImage());
        holder.textView.setText(option.getTextLabel());
        // The listener is set again on every bind. A recycled holder then opens the option now at
        // its position, not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(option.getId());
            }
        });
    }

    private void open(int id) {
        // If the context is not a FragmentActivity, this cast throws ClassCastException on the
        // first tap.
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        // Only ids 1 to 10 open a screen. Any other id leaves the current fragment in place.
        switch (id) {
            case 1:
                FragmentChanger.changeFragment(C.SERVICIOS_FRAGMENT, new ServicesController(), fm);
                break;
            case 2:
                FragmentChanger.changeFragment(C.PAGOS_FRAGMENT, new PagosController(), fm);
                break;
            case 3:
                FragmentChanger.changeFragment(C.MIAULA_FRAGMENT, new MiAulaController(), fm);
                break;
            // The two branches use different fragment tags, C.MESA_FRAGMENT for the menu and
            // C.MESA_MODAL_FRAGMENT for the notice.
            case 4:
                // The notice is shown until Login.saveRemedy records that it was seen.
                if (Login.getInstance(context).getLogin().isRemedy())
                    FragmentChanger.changeFragment(C.MESA_FRAGMENT, new MesaServiciosController(), fm);
                else
                    FragmentChanger.changeFragment(C.MESA_MODAL_FRAGMENT, new MesaModalController(), fm);
                break;
            case 5:
                FragmentChanger.changeFragment(C.WIFI_FRAGMENT, new CalbevanWifiController(), fm);
                break;
            case 6:
                FragmentChanger.changeFragment(C.CONTACTANOS_FRAGMENT, new ContactoController(), fm);
                break;
            case 7:
                FragmentChanger.changeFragment(C.BOLSA_FRAGMENT, new BolsaController(), fm);
                break;
            case 8:
                FragmentChanger.changeFragment(C.ACTIVIDADES_FRAGMENT, new ActividadesController(), fm);
                break;
            case 9:
                // Id 9 opens ClassEvaluationListController under the C.CLIMA_FRAGMENT tag. This
                // switch is where that tag and class are paired.
                FragmentChanger.changeFragment(C.CLIMA_FRAGMENT, new ClassEvaluationListController(), fm);
                break;
            case 10:
                FragmentChanger.changeFragment(C.APOYOS_FRAGMENT, new ApoyosController(), fm);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the list built in the constructor.
        return mDataset.size();
    }
}
