/*
 * Shows a list of bitmaps in a RecyclerView, one image per row, with each holder also recording
 * the index it was last bound to.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import java.util.ArrayList;

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.MyViewHolder> {
    /**
     * Static, so constructing another PageAdapter replaces the list that every instance reads
     * from.
     */
    private static ArrayList<Bitmap> mDataset;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public int position;
        public ImageView pageView;

        public MyViewHolder(View v) {
            super(v);
            pageView = v.findViewById(R.id.imagePage);

        }
    }

    public PageAdapter(ArrayList<Bitmap> myDataset) {
        mDataset = myDataset;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pages, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageAdapter.MyViewHolder holder, int i) {

        Bitmap bitmap = mDataset.get(i);
        holder.pageView.setImageBitmap(bitmap);
        // Records the index bound last. A recycled holder overwrites it on its next bind.
        holder.position = i;

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
