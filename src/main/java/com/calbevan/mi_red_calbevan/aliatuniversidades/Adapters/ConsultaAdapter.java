/*
 * RecyclerView adapter that shows tickets as one card per TicketModel, with number, status,
 * service, date and a details button. Pressing the button replaces the content of the
 * nav_host_fragment container with a ConsultaRequerimientoController for that ticket. The change
 * is pushed onto the back stack, so Back returns to the list.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ConsultaRequerimientoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.TicketModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

public class ConsultaAdapter extends RecyclerView.Adapter<ConsultaAdapter.MyViewHolder> {

    /**
     * The caller's list itself, not a copy; changes to it show only after the adapter is notified.
     */
    private ArrayList<TicketModel> mDataset;
    private Context context;

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView ticket;
        public TextView estado;
        public TextView servicio;
        public TextView fecha;

        public View button;

        public Context context;

        private Login login = Login.getInstance(context);
        /**
         * Looks up the four text views and the details button once per holder.
         */
        public MyViewHolder(View v){
            super(v);
            ticket = v.findViewById(R.id.txtTicket);
            estado = v.findViewById(R.id.txtEstado);
            servicio = v.findViewById(R.id.txtServicio);
            fecha = v.findViewById(R.id.txtFecha);
            this.button = v.findViewById(R.id.btnDetalles);
        }

    }

    public ConsultaAdapter(Context context, ArrayList<TicketModel> mDataset) {
        this.context = context;
        this.mDataset = mDataset;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.consulta_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Final so the click listener below can capture this row's ticket.
        final TicketModel option = mDataset.get(position);
        holder.ticket.setText(option.getNoTicket());
        holder.estado.setText(option.getEstado());
        holder.fecha.setText(option.getFecha());
        holder.servicio.setText(option.getServicio());

        // The listener is replaced on each bind, so the button always opens the ticket bound most
        // recently.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Enter and exit animations for the forward move, then the pop animations used
                // when Back undoes this transaction.
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                transaction.replace(R.id.nav_host_fragment, new ConsultaRequerimientoController(option.getNoTicket()));
                // Named "REQUERIMIENTO" on the back stack so it can be popped by name.
                transaction.addToBackStack("REQUERIMIENTO");
                transaction.commit();

            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, as in the other adapters here.
        return position;
    }


}
