/*
 * Lists notifications in a RecyclerView and lets the user open or dismiss each one. Binding fills
 * a row from its Notification and wires two buttons: one swaps in a detail fragment for that
 * notification, the other starts a dismissal. A dismissal shows the shared loader, resolves data5
 * from Wherebouts, waits for Dynamics to hand over a key, then posts AES-encoded fields to the
 * server. On success the row is removed from the list the adapter shares with its caller; on error
 * a toast is shown. The context passed in must be a FragmentActivity, because both binding and
 * dismissal cast it.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.NotificacionesController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Notifications.NotificactionController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Crypto;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Dynamics;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.DynamicsListener;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization.Wherebouts;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTCallback;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTRequest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTResponse;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Notifications.Notification;
import com.calbevan.mi_red_calbevan.aliatuniversidades.BuildConfig;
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

public class NotificacionesAdapter extends RecyclerView.Adapter<NotificacionesAdapter.MyViewHolder> {
    private Context context;
    private Activity activity;
    /**
     * The caller's list itself, not a copy. removeAt changes it, so the caller also sees dismissed
     * notifications disappear.
     */
    private ArrayList<Notification> mDataset;
    /**
     * Location value for the latest dismissal. Every row's close button overwrites it before the
     * request is built, so it is shared by all rows.
     */
    private String data5 = "";
    private boolean x = true;

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public View show;
        public TextView title, desc, nueva;
        public Button btnVer, btnCerrar;
        public Context context;
        public int id;

        public MyViewHolder(@NonNull View view) {
            super(view);
            this.title = view.findViewById(R.id.cardTitle);
            this.desc = view.findViewById(R.id.cardDesc);
            this.nueva = view.findViewById(R.id.txtNueva);
            this.btnVer = view.findViewById(R.id.btn_ver);
            this.btnCerrar = view.findViewById(R.id.btn_cerrar);
        }
    }

    public NotificacionesAdapter(Context context, ArrayList<Notification> myDataset, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.mDataset = myDataset;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for a row at
        // the same position.
        return position;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notificacion_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // Throws ClassCastException unless the adapter's context is a FragmentActivity.
        final FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
        // Both click listeners capture this Notification, so they act on it even if the row later
        // moves.
        final Notification option = mDataset.get(position);

        holder.title.setText(option.getTitulo());
        holder.desc.setText(option.getMensajeCorto());
        holder.id = option.getId();
        holder.context = context;

        // Both states are set, since a holder can be bound again to another item after a removal.
        holder.nueva.setVisibility(option.isStatus() ? View.VISIBLE : View.GONE);
        // A notification with id 0 gets no close button, so it can never be sent for dismissal.
        holder.btnCerrar.setVisibility(option.getId() == 0 ? View.GONE : View.VISIBLE);

        holder.btnVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen under the tag NOTIFICACIONESDETALLE, built from the
                // captured notification.
                FragmentChanger.changeFragment("NOTIFICACIONESDETALLE", new NotificactionController(option), fm);
            }
        });



        holder.btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader is shown before the key and request work starts, and is hidden in
                // onSuccess or onError.
                NotificacionesController.loaderStatus(true);

                // Looks up data5 from the parent of the hosting activity first. An empty result
                // falls back to the stored location strings from getStringData5.
                data5 = Wherebouts.getData5(context, ((FragmentActivity) context).getParent());
                if (data5.equals("")) {
                    String [] localization = Wherebouts.getStringData5(context);
                    data5 = Wherebouts.getData5(context, localization);
                }

                final Dynamics dynamics = new Dynamics();
                // The request is built inside onReady because the encryption key only becomes
                // available once Dynamics delivers it.
                dynamics.listener = new DynamicsListener() {
                    @Override
                    public void onReady(String key) {
                        // Employee number and institution are concatenated before encryption, so
                        // "123" and "UNI" become "123UNI".
                        String data1 = Login.getInstance(context).getLogin().getNumero_emplid() + Login.getInstance(context).getLogin().getMiInstitucion();
                        String data10 = String.valueOf(BuildConfig.VERSION_CODE);
                        String data11 = Login.getInstance(context).getLogin().getMiCampus();
                        String url = "https://apps.campus.example/alumnos/webservicenew/webservicenotificacionesaccion.php";
                        String data4 = "android";

                        try {
                            data1 = Crypto.AES_Encode(data1, key);
                            data4 = Crypto.AES_Encode(data4, key);
                            ReSTClient rest_client = new ReSTClient(url);
                            ReSTRequest rest_request = new ReSTRequest(Request.Method.POST, "");
                            rest_request.addHeader("Accept", "application/json");
                            rest_request.addHeader("Content-Type", "application/json");
                            rest_request.addParameter("data1", data1);
                            rest_request.addParameter("data4", data4);
                            rest_request.addParameter("data5", Crypto.AES_Encode(data5, key));
                            rest_request.addParameter("data10", Crypto.AES_Encode(data10, key));
                            rest_request.addParameter("data11", Crypto.AES_Encode(data11, key));
                            // The notification id gets a "C" suffix, so id 42 is sent as "42C".
                            rest_request.addParameter("data12", Crypto.AES_Encode(option.getId() + "C", key));

                            rest_client.execute(rest_request, new ReSTCallback() {
                                @Override
                                public void onSuccess(ReSTResponse response) {
                                    NotificacionesController.loaderStatus(false);
                                    JsonBuilder.stringToJson(response.body);
                                    // Only an unread notification (status true) triggers a bell
                                    // refresh.
                                    if (option.isStatus()) MainActivity.updateBell();
                                    // The row is looked up now: an earlier dismissal may have shifted
                                    // or already removed it.
                                    int index = mDataset.indexOf(option);
                                    if (index != -1) removeAt(index);
                                }

                                @Override
                                public void onError(ReSTResponse response) {
                                    NotificacionesController.loaderStatus(false);
                                    // The row stays in the list when the server call fails.
                                    Toast.makeText(context, "No se pudo eliminar la notificación, intenta más tarde", Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                            // An encryption failure ends here before execute, so no request is
                            // sent and neither callback runs.
                            e.printStackTrace();
                        }
                    }
                };
                // Starts key retrieval. The listener above is assigned before this call so that
                // onReady can fire.
                dynamics.run();
            }
        });




    }

    @Override
    public int getItemCount() {
        // Row count follows the live list, so it drops by one after each successful dismissal.
        return mDataset.size();
    }

    /**
     * Removes the row from the shared list and tells RecyclerView, then marks the rows from that
     * position onward as changed so they rebind.
     */
    private void removeAt(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mDataset.size());
    }
}
