/*
 * Shows a list of Expositor records in a RecyclerView, with one inflated item_expositor_layout row
 * per entry showing name, surname and an optional getRagioneSociale line. Row clicks go through
 * each ViewHolder to an optional ItemClickListener set with setClickListener. The listener
 * receives the clicked view, its position and the matching Expositor.
 */
package com.drariren.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.R;
import com.drariren.database.Expositor;

import java.util.List;

public class ExpositorAdapter extends RecyclerView.Adapter<ExpositorAdapter.ViewHolder> {

    /**
     * Stored as passed in, not copied, so the caller's list and this adapter share the same
     * entries; getItemCount and every bind read it directly.
     */
    private List<Expositor> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    public ExpositorAdapter(Context context, List<Expositor> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_expositor_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Expositor expositor = mData.get(position);

        holder.nameTextView.setText(expositor.getNome());
        holder.surnameTextView.setText(expositor.getCognome());

        // "anyType{}" is treated as missing, the same as an empty string, and hides the line.
        // Visibility is set in both branches because holders are reused: a view hidden for one
        // entry would otherwise stay hidden when the holder is bound to an entry that has a value.
        if(expositor.getRagioneSociale().equals("anyType{}") || expositor.getRagioneSociale().equals("")) {
            holder.ragioneTextView.setVisibility(View.GONE);
        } else {
            holder.ragioneTextView.setVisibility(View.VISIBLE);
            holder.ragioneTextView.setText(expositor.getRagioneSociale());
        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView nameTextView;
        TextView surnameTextView;
        TextView ragioneTextView;

        ViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.txt_name_expositor);
            surnameTextView = itemView.findViewById(R.id.txt_cognome_expositor);
            ragioneTextView = itemView.findViewById(R.id.txt_ragione_sociale);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null){
                mClickListener.onItemClick(view, getAdapterPosition(), mData.get(getAdapterPosition()));
            }
        }
    }

    Expositor getItem(int id) {
        return mData.get(id);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position, Expositor expositor);
    }
}
