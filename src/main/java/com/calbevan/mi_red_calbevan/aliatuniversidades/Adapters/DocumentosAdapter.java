package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServicioContinuoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosEscolaresController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosFinancierosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosTiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.DocumentoModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * Shows the document list with a delete icon per row. CASE picks which controller's updateState
 * runs after a removal.
 */
public class DocumentosAdapter extends RecyclerView.Adapter<DocumentosAdapter.MyViewHolder> {
    private ArrayList<DocumentoModel> mDataset;
    private String CASE;

    // Provide a suitable constructor (depends on the kind of dataset)
    public DocumentosAdapter(ArrayList<DocumentoModel> myDataset, String caseName) {
        // The list is kept by reference, so removals made here also change the caller's list.
        mDataset=myDataset;
        CASE=caseName;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DocumentosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.documento_item, parent, false);

        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.name.setText(mDataset.get(holder.getAdapterPosition()).getDocumento_name());
        if(mDataset.get(holder.getAdapterPosition()).getImagePrev()!=null) holder.imageHolder.setImageBitmap(mDataset.get(position).getImagePrev());
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not taken from the bound position, because
                // earlier removals shift rows without rebinding this one. A second tap before the
                // removal settles finds the row already gone (no position) and does nothing.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                removeAt(holder.getAdapterPosition());
                // Only these four names refresh a controller. Any other CASE value removes the
                // item and notifies nothing.
                switch (CASE){
                    case "FINANCIEROS":
                        ServiciosFinancierosController.updateState();
                        break;
                    case "TI":
                        ServiciosTiController.updateState();
                        break;
                    case "ESCOLARES":
                        ServiciosEscolaresController.updateState();
                        break;
                    case "CONTINUO":
                        ServicioContinuoController.updateState();
                        break;
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
    private void removeAt(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed index onward so their content matches the shifted
        // list.
        notifyItemRangeChanged(position, mDataset.size());
    }
    @Override
    public int getItemViewType(int position) {
        // Every position has its own view type, so a view is never recycled into a different
        // position.
        return position;
    }
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView imageHolder;
        public ImageView delete;
        public MyViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.txtDocName);
            imageHolder = (ImageView) v.findViewById(R.id.imageHolder);
            delete = (ImageView) v.findViewById(R.id.deleteDoc);
        }
    }

}
