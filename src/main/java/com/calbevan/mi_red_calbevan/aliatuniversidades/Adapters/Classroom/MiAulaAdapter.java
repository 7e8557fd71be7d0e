/*
 * Builds the classroom menu from the options MiAulaModel.getOptions returns and renders them as
 * rows with alternating backgrounds. Each holder installs its click handler once, at creation; the
 * handler reads optionId and context, which onBindViewHolder fills in, so a tap depends on the row
 * having been bound. On a tap, option 1 sends an encrypted request to one web service and then
 * opens another app or its store page, option 2 switches to the test screen, and option 3 sends
 * the same kind of request to a second service and switches to the absence screen. Each tap gets a
 * new Dynamics instance that supplies the encryption key.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.AbsenceController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.TestController;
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
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.MiAulaModel;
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

public class MiAulaAdapter extends RecyclerView.Adapter<MiAulaAdapter.MyViewHolder>{
    /**
     * The list is untyped; onBindViewHolder casts each element to MiAulaModel, so any other
     * element type fails there with a ClassCastException.
     */
    private ArrayList mDataset;
    private Context context;

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView textView;
        public int optionId;
        public Context context;
        public View background;
        private Login login = Login.getInstance(this.context);
        /**
         * Recomputed at the start of every tap. The key listeners read this field when they run,
         * so they use whatever value was stored last.
         */
        private String data5 = "";

        public MyViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.textItem);
            // The row's root view, so the colouring done in onBindViewHolder applies to the whole
            // row.
            background = v;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // To access support fragment manager
                    FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                    // Concatenates the employee number and the institution with no separator; for
                    // example, "123" and "ABC" give "123ABC".
                    final String data = Login.
                            getInstance(context.getApplicationContext()).getLogin().getNumero_emplid()+
                            Login.getInstance(context.getApplicationContext()).getLogin().getMiInstitucion();
                    // The value is first taken through the parent activity; an empty result
                    // triggers the fallback that uses the string array from getStringData5.
                    data5= Wherebouts.getData5(context,((FragmentActivity)context).getParent());
                    if(data5.equals("")){
                        String s[]= Wherebouts.getStringData5(context);
                        data5=Wherebouts.getData5(context,s);
                    }

                    // A new instance is created on every tap, so each request gets its own
                    // listener and key.
                    Dynamics dynamics = new Dynamics();

                    // optionId comes from onBindViewHolder; an unbound holder still holds 0, which
                    // falls to the default branch and does nothing.
                    switch (optionId){
                        case 1:

                            // The listener must be assigned before run(). The key it receives
                            // is used for every AES_Encode in this request, so data1, data4 and
                            // data5 all share it.
                            dynamics.listener = new DynamicsListener() {
                                @Override
                                public void onReady(String key) {
                                    ReSTRequest request;
                                    ReSTClient client;
                                    try {
                                        // If any encoding step throws, the whole request is
                                        // abandoned and only the stack trace is printed; nothing
                                        // is sent.
                                        String data1 = Crypto.AES_Encode(data, key);
                                        String data4 = Crypto.AES_Encode("android", key);
                                        client = new ReSTClient("https://apps.campus.example/studentsapp/webservicenew/webservicebright.php");
                                        request = new ReSTRequest(Request.Method.GET, "");
                                        request.addHeader("Accept", "application/json");
                                        request.addHeader("Content-Type", "application/json");
                                        request.addParameter("data1", data1);
                                        request.addParameter("data4",data4);
                                        request.addParameter("data5", Crypto.AES_Encode(data5,key));
                                        // Both callbacks are empty, so neither a response nor an
                                        // error changes anything on screen.
                                        client.execute(request, new ReSTCallback() {
                                            @Override
                                            public void onSuccess(ReSTResponse response) {
                                            }

                                            @Override
                                            public void onError(ReSTResponse response) {
                                            }
                                        });
                                    }catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                                            | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // The app launch below runs after run() returns and does not depend on
                            // the request's result.
                            dynamics.run();
                            //Verificar si la aplicacion ya ha sido instalada.
                            PackageManager pm = context.getPackageManager();
                            // getLaunchIntentForPackage returns null when the package is not
                            // installed or has no launcher activity, which sends the user to the
                            // store.
                            Intent launchIntent = pm.getLaunchIntentForPackage("com.d2l.brightspace.student.android");

                            //Si no se ha instalado, llevara al usuario a instalarla desde la playstore
                            if(launchIntent == null) {
                                try {
                                    // The market scheme is tried first; if no installed app
                                    // handles it, the ActivityNotFoundException triggers the web
                                    // page fallback.
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.d2l.brightspace.student.android")));
                                } catch (ActivityNotFoundException e) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.d2l.brightspace.student.android")));
                                }
                            }
                            else{
                                context.startActivity(launchIntent);
                            }
                            break;
                        case 2:
                            // Option 2 sends no request and only swaps in the test screen under
                            // the "TESTV" tag.
                            FragmentChanger.changeFragment("TESTV", new TestController(), fm);
                            break;
                        case 3:

                            dynamics.listener = new DynamicsListener() {
                                @Override
                                public void onReady(String key) {
                                    ReSTRequest request;
                                    ReSTClient client;
                                    try {
                                        String data1 = Crypto.AES_Encode(data, key);
                                        String data4 = Crypto.AES_Encode("android", key);
                                        // Builds the same parameters as option 1 but sends them to
                                        // a second service, and launches no external app.
                                        client = new ReSTClient("https://apps.campus.example/studentsapp/webservicenew/webservicejustificacion.php");
                                        request = new ReSTRequest(Request.Method.GET, "");
                                        request.addHeader("Accept", "application/json");
                                        request.addHeader("Content-Type", "application/json");
                                        request.addParameter("data1", data1);
                                        request.addParameter("data4",data4);
                                        request.addParameter("data5", Crypto.AES_Encode(data5,key));
                                        client.execute(request, new ReSTCallback() {
                                            @Override
                                            public void onSuccess(ReSTResponse response) {
                                            }

                                            @Override
                                            public void onError(ReSTResponse response) {
                                            }
                                        });
                                    }catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                                            | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            dynamics.run();
                            // The absence screen replaces the current fragment right after run(),
                            // without waiting for the request.
                            FragmentChanger.changeFragment("ABSENCE", new AbsenceController(), fm);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Options are loaded once, here. The context must be a FragmentActivity, because the click
     * handlers cast it to reach the fragment manager.
     */
    public MiAulaAdapter(Context context) {
        this.context = context;
        mDataset = MiAulaModel.getOptions(this.context);
    }


    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_item, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Gives each position its own view type, so a holder coloured for an odd position is only
        // reused at that same position and keeps the matching background.
        return position;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        MiAulaModel option = (MiAulaModel) mDataset.get(position);
        holder.textView.setText(option.getTextLabel());
        // These are the two fields the click handler set up in the holder's constructor reads.
        holder.optionId = option.id;
        holder.context = context;
        // Odd positions such as 1 and 3 get the coloured drawable; even positions such as 0 and 2
        // keep the layout's background.
        if (position % 2 != 0) {
            holder.background.setBackgroundResource(R.drawable.module_item_colored);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count is the size of the list loaded in the constructor.
        return mDataset.size();
    }
}
