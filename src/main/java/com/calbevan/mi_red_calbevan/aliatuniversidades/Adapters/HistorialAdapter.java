/*
 * Shows an academic history as a list whose rows come from AcademicHistoricalAssinature items. The
 * view type of each row is its type's enum ordinal, and onCreateViewHolder turns that number back
 * into a layout. Binding fills text and striping only for subject rows. Title and separator rows
 * keep whatever their inflated layout holds.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.AcademicHistoricalAssinature;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

/**
 * Academic history table. Each row is built from its item type: the title row, a subject with its
 * key and grade, or the closing separator.
 */
public class HistorialAdapter extends RecyclerView.Adapter<HistorialAdapter.MyViewHolder> {

    /**
     * The caller's list is kept by reference, not copied, and every callback reads it live. A
     * change to it shows only once the adapter is notified.
     */
    private ArrayList<AcademicHistoricalAssinature> mDataset;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView subject;
        public TextView rating;

        public MyViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.historial_name);
            subject = v.findViewById(R.id.historial_subject);
            rating = v.findViewById(R.id.historial_rating);
        }
    }

    public HistorialAdapter(ArrayList<AcademicHistoricalAssinature> mDataset) {
        this.mDataset = mDataset;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal serves as the view type and is decoded with values()[viewType] below.
        // Both sides use the same enum, so reordering its constants stays consistent.
        return mDataset.get(position).getType().ordinal();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        // Any constant other than title and assinature falls to the separator layout.
        switch (AcademicHistoricalAssinature.AcademicHistoricalAsinatureType.values()[viewType]) {
            case title:
                layout = R.layout.historial_title_item;
                break;
            case assinature:
                layout = R.layout.historial_item;
                break;
            default:
                layout = R.layout.historial_footer_separator_item;
        }
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        AcademicHistoricalAssinature row = mDataset.get(position);
        // Non-subject rows are left as inflated. For subject rows the background is set on every
        // bind, including 0 on odd positions, so a recycled holder drops an earlier stripe. For
        // example, a holder striped at position 4 and reused at position 5 is cleared.
        if (row.getType() == AcademicHistoricalAssinature.AcademicHistoricalAsinatureType.assinature) {
            holder.name.setText(row.getName());
            holder.subject.setText(row.getSubject());
            holder.rating.setText(row.getRating());
            // Even positions get the blue striping, as in the grades table.
            holder.itemView.setBackgroundResource(position % 2 == 0 ? R.drawable.border_white_blue : 0);
        }
    }

    @Override
    public int getItemCount() {
        // The count is the live list size, title and separator rows included.
        return mDataset.size();
    }
}
