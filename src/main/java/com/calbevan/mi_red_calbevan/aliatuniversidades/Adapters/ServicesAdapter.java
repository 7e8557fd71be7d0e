package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.HistorialController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.HorarioController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.MiCredencialController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.ServiciosEscolaresModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * ServicesAdapter lists the school service options and opens the selected one.
 */
public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.MyViewHolder> {

    private Context context;

    /**
     * Filled by ServiciosEscolaresModel.getOptions. onBindViewHolder casts each element to
     * ServiciosEscolaresModel.
     */
    private ArrayList mDataset;

    public ServicesAdapter(Context c){
        context = c;
        mDataset = ServiciosEscolaresModel.getOptions(c);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * context and optionId are set in onBindViewHolder, not the constructor. The click
         * listener reads them when tapped.
         */
        public Context context;
        public TextView textView;
        public View background;
        public int optionId;

        private Login login = Login.getInstance(context);

        public MyViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.textItem);
            background = v;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound context must be a FragmentActivity, or this cast throws.
                    FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                    // optionId holds the option's model id, not its list index. Ids outside 1–5 do
                    // nothing.
                    switch (optionId){
                        case 1: FragmentChanger.changeFragment(
                                "CALIFICACIONES",
                                new CalificacionesController(),
                                fragmentManager);
                            break;
                        case 2:  FragmentChanger.changeFragment("HISTORIAL", new HistorialController(), fragmentManager);
                            break;
                        case 3: FragmentChanger.changeFragment("HORARIO", new HorarioController(), fragmentManager);
                            break;
                        // Cases 4 and 5 both open MiCredencialController. Case 5 also passes
                        // goToPrint as true.
                        case 4: Intent intent = new Intent(context, MiCredencialController.class);
                            context.startActivity(intent);
                            break;
                        case 5: Intent intent2 = new Intent(context, MiCredencialController.class);
                            intent2.putExtra("goToPrint", true);
                            context.startActivity(intent2);
                            break;
                    }
                }
            });
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ServicesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.module_item, parent, false);
        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ServiciosEscolaresModel m = (ServiciosEscolaresModel)mDataset.get(position);
        holder.textView.setText(m.getTextLabel());

        // Stores the model id, which the click switch relies on.
        holder.optionId = m.id;
        holder.context = context;

        // Odd rows get the colored background. Even rows are never reset; see getItemViewType.
        if(position % 2 != 0) {
            holder.background.setBackgroundResource(R.drawable.module_item_colored);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is never recycled to another position. A
        // colored background therefore cannot carry over to an even row.
        return position;
    }
}
