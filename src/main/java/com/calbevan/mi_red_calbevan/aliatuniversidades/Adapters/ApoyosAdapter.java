/*
 * RecyclerView adapter that lists support options loaded from ApoyosModel and opens a web page
 * when one is tapped. onBindViewHolder copies each option's id and the adapter's context into the
 * holder. The click listener set up in the holder's constructor switches on that id to start
 * WebViewController with a URL extra. The encoded student id given to the constructor is passed to
 * every holder and appended to the URL of the second option.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.WebViewController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.ApoyosModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ApoyosAdapter extends RecyclerView.Adapter<ApoyosAdapter.MyViewHolder> {

    /**
     * Raw list of ApoyosModel options from ApoyosModel.getOptions; onBindViewHolder casts each
     * entry back.
     */
    private ArrayList mDataset;
    private Context context;
    private Activity activity;
    private String studentId;
    private String studentIdEncode;
    private String token;

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView textView;
        /**
         * Filled in by onBindViewHolder and read by the click listener at tap time, so it matches
         * the option last bound to this holder.
         */
        public int optionId;
        public View background;
        /**
         * Also set during binding; the listener casts it to FragmentActivity and starts activities
         * with it, so clicks rely on a bind having happened and on the context being a
         * FragmentActivity.
         */
        public Context context;
        public Activity activity;

        private Login login = Login.getInstance(context);

        public MyViewHolder(View v, String dataEncode){
            super(v);
            textView = v.findViewById(R.id.textItem);
            this.background = v;

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FragmentActivity)context).getSupportFragmentManager();

                    // Option 1 opens a fixed page, option 2 opens a page with the student data
                    // appended, and any other id does nothing.
                    switch (optionId){
                        case 1:
                            Intent intent1 = new Intent(context, WebViewController.class);
                            intent1.putExtra("URLWV", "http://cae.calbevan.edu.mx/apoyos/");
                            context.startActivity(intent1);
                            break;
                        case 2:

                            // On API level 26 (Android O) and above the constructor's string is
                            // appended as given, with an empty "type" extra; on older versions it
                            // is first Base64-encoded and the extra is "becas".
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                Intent intent3 = new Intent(context, WebViewController.class);
                                intent3.putExtra("URLWV", "https://www.cae.calbevan.edu.mx/becas/acceso_miredaliat/" + dataEncode);
                                intent3.putExtra("type", "");
                                context.startActivity(intent3);
                            } else {
                                String base64;
                                byte[] data = new byte[0];
                                try {
                                    // If UTF-8 encoding throws, the stack trace is printed and
                                    // data keeps the empty array it started with.
                                    data = dataEncode.getBytes("utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                base64 = Base64.encodeToString(data, Base64.DEFAULT);

                                Intent intent = new Intent(context, WebViewController.class);
                                intent.putExtra("URLWV", "https://www.cae.calbevan.edu.mx/becas/acceso_miredaliat/" + base64);
                                intent.putExtra("type", "becas");
                                context.startActivity(intent);
                            }
                            break;
                    }
                }
            });
        }

    }

    public ApoyosAdapter(Context context, Activity activity, String studentId, String studentIdEncode, String token) {
        this.context = context;
        this.activity = activity;
        this.studentId = studentId;
        this.studentIdEncode = studentIdEncode;
        this.token = token;
        mDataset = ApoyosModel.getOptions(this.context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.module_item, parent, false);

        // Every holder receives the same studentIdEncode, captured once here for its click
        // listener.
        return new MyViewHolder(itemView, studentIdEncode);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ApoyosModel option = (ApoyosModel) mDataset.get(position);
        holder.textView.setText(option.getTextLabel());
        holder.optionId = option.id;
        holder.context = this.context;
        holder.activity = this.activity;

        // Odd positions get the coloured background; even ones keep the layout default.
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
