/*
 * RecyclerView adapter for a menu of options from CalbevanWifiModel; tapping an option swaps in a
 * fragment through FragmentChanger. onBindViewHolder hands each holder the option's id and the
 * adapter's context, which the click listener built in the holder's constructor reads when the tap
 * happens.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Wifi.AccessoWifiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Wifi.RegistraWifiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.CalbevanWifiModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

public class CalbevanWifiAdapter extends RecyclerView.Adapter<CalbevanWifiAdapter.MyViewHolder> {

    /**
     * Holds CalbevanWifiModel entries, which are cast back in onBindViewHolder.
     */
    private ArrayList mDataset;
    private Context context;

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView textView;
        public int optionId;
        public View background;
        public Context context;

        private Login login = Login.getInstance(context);

        public MyViewHolder(View v){
            super(v);
            textView = v.findViewById(R.id.textItem);
            this.background = v;

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // context is assigned in onBindViewHolder and must be a FragmentActivity for
                    // this cast to succeed.
                    FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();

                    // Id 1 shows RegistraWifiController under tag "REGISTRARMEW" and id 2 shows
                    // AccessoWifiController under "DATOSW"; other ids do nothing. Each tap creates
                    // a new fragment instance.
                    switch (optionId){
                        case 1:
                            FragmentChanger.changeFragment("REGISTRARMEW", new RegistraWifiController() , fragmentManager);
                            break;
                        case 2:
                            FragmentChanger.changeFragment("DATOSW", new AccessoWifiController() , fragmentManager);
                            break;
                    }
                }
            });
        }

    }

    public CalbevanWifiAdapter(Context context) {
        this.context = context;
        mDataset = CalbevanWifiModel.getOptions(this.context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.module_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        CalbevanWifiModel option = (CalbevanWifiModel) mDataset.get(position);
        holder.textView.setText(option.getTextLabel());
        // The id is stored on each bind, so the listener acts on the option currently shown.
        holder.optionId = option.id;
        holder.context = this.context;

        // Odd positions (1, 3, ...) are coloured; because getItemViewType gives each position its
        // own type, holders are not reused across positions and the background never needs
        // resetting.
        if(position % 2 != 0) {
            holder.background.setBackgroundResource(R.drawable.module_item_colored);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


}
