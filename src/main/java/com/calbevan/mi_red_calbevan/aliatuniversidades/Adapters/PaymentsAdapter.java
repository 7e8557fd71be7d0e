/*
 * Presents the payment menu options from PagosModel as rows and routes a tap to the matching
 * screen. Each holder installs one click listener when it is created. onBindViewHolder later
 * supplies the option id, context and activity that the listener reads. Ids 1, 2, 3 and 5 swap in
 * a fragment. Id 4 requests a key from Dynamics, sends an AES-encoded GET with the user's
 * identifiers and location, and opens an external invoicing page in a browser. Alternate rows get
 * a colored background.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.EstadoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.FechasController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.PagoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.ReferenciaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.PagosModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.android.volley.Request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.MyViewHolder> {
    private Context context;
    private Activity activity;
    /**
     * Raw list filled once by PagosModel.getOptions. onBindViewHolder casts each element to
     * PagosModel, so any other element type throws ClassCastException.
     */
    private ArrayList mDataset;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public Activity activity;
        private Login login = Login.getInstance(context);

        public TextView textView;
        public View background;
        public int optionId;


        public MyViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.textItem);
            // The whole item view, so the alternating color covers the full row.
            background = v;
            // The listener is attached once per holder and reads optionId, context and activity at
            // click time. These are the values set by the most recent onBindViewHolder.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast needs the bound context to be a FragmentActivity; otherwise the
                    // click throws ClassCastException.
                    FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                    String data5 = "";
                    // Ids other than 1 to 5 match no case, and the tap does nothing.
                    switch (optionId) {
                        case 1:
                            // Each tap builds a new controller instance and swaps it in under the
                            // given tag.
                            FragmentChanger.changeFragment("PAGOLINEA", new PagoController(), fm);
                            break;
                        case 2:
                            FragmentChanger.changeFragment("REFERENCIA", new ReferenciaController(), fm);
                            break;
                        case 3:
                            FragmentChanger.changeFragment("ESTADO", new EstadoController(), fm);
                            break;
                        case 4:
                            // Location comes from the bound activity first. An empty result falls
                            // back to the strings from getStringData5.
                            data5 = Wherebouts.getData5(context, activity);
                            if (data5.equals("")) {
                                String [] sTemp = Wherebouts.getStringData5(context);
                                data5 = Wherebouts.getData5(context, sTemp);
                            }

                            final Dynamics dynamics = new Dynamics();
                            // Copied into a final local so the anonymous listener can capture it,
                            // since data5 is reassigned above.
                            final String finalData = data5;
                            dynamics.listener = new DynamicsListener() {
                                @Override
                                public void onReady(String key) {
                                    // Employee number and institution are joined before
                                    // encryption, so "123" and "UNI" give "123UNI".
                                    String data1 = Login.getInstance(context).getLogin().getNumero_emplid() + Login.getInstance(context).getLogin().getMiInstitucion();
                                    String url = "https://apps.campus.example/alumnos/webservicenew/webserviceportalfactura.php";

                                    try {
                                        data1 = Crypto.AES_Encode(data1, key);
                                        String data4 = Crypto.AES_Encode("android", key);
                                        ReSTClient rest_client = new ReSTClient(url);
                                        // Both callbacks below have empty bodies, so the reply,
                                        // success or error, changes nothing on screen.
                                        ReSTRequest rest_request = new ReSTRequest(Request.Method.GET, "");
                                        rest_request.addHeader("Accept", "application/json");
                                        rest_request.addHeader("Content-Type", "application/json");
                                        rest_request.addParameter("data1", data1);
                                        rest_request.addParameter("data4", data4);
                                        rest_request.addParameter("data5", Crypto.AES_Encode(finalData, key));

                                        rest_client.execute(rest_request, new ReSTCallback() {
                                            @Override
                                            public void onSuccess(ReSTResponse response) {

                                            }

                                            @Override
                                            public void onError(ReSTResponse response) {

                                            }
                                        });
                                    } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                                        // On an encryption error the request is skipped, but the
                                        // browser is still opened below.
                                        e.printStackTrace();
                                    }
                                }
                            };
                            dynamics.run();

                            // Runs right after dynamics.run() returns and does not depend on the
                            // request, so the external invoicing page opens whatever the server
                            // replies.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://facturas.example/universidades"));
                            ContextCompat.startActivity(context,intent,null);
                            break;
                        case 5:
                            FragmentChanger.changeFragment("FECHAS", new FechasController(), fm);
                            break;

                    }
                }
            });
        }

    }

    /**
     * Options are read once here and never reloaded by this adapter.
     */
    public PaymentsAdapter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.mDataset = PagosModel.getOptions(context);
    }

    @NonNull
    @Override
    public PaymentsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_item, parent, false);
        final MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentsAdapter.MyViewHolder holder, int position) {
        PagosModel option = (PagosModel) mDataset.get(position);

        holder.textView.setText(option.getTextLabel());
        // holder.optionId receives the option id, not the adapter position. The click switch
        // relies on this.
        holder.optionId = option.id;
        // Context and activity are copied into the holder because the static holder class cannot
        // reach the adapter's fields.
        holder.context = context;
        holder.activity = activity;

        // Odd positions (1, 3, ...) get the colored drawable. No else branch is needed because
        // each position has its own view type, so a colored holder is never rebound to an even
        // row.
        if (position % 2 != 0) {
            holder.background.setBackgroundResource(R.drawable.module_item_colored);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type keeps every holder tied to one row index, which the
        // one-way background coloring above relies on.
        return position;
    }
}
