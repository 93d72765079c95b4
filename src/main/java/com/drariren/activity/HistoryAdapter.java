/*
 * Supplies the rows of the scan-history dialog. The base adapter's list sets how many rows there
 * are, while each row reads its date, description, gate and status from four parallel lists on the
 * activity at the same position. Inflated rows are reused through a holder kept in the view's tag.
 */
package com.drariren.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariren.R;

import java.util.List;

class HistoryAdapter extends ArrayAdapter<String> {
    final ScanBarcodeActivity activity;

    /**
     * The activity argument supplies the lists read in getView; the base adapter only gets
     * historyDescription, so that list's size decides the row count.
     */
    public HistoryAdapter(ScanBarcodeActivity context, Context applicationContext, int resource, List<String> historyDescription) {
        super(applicationContext, resource, historyDescription);
        activity = context;
    }

    /**
     * Reassigned on every getView call, so it is valid only within a single call.
     */
    ViewHolder holder;

    class ViewHolder {
        ImageView icon;
        TextView date;
        TextView description;
        TextView gate;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and look up child views only for new rows; recycled rows carry their holder in
        // the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mylist, null);

            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.date = convertView.findViewById(R.id.date);
            holder.description = convertView.findViewById(R.id.description);
            holder.gate = convertView.findViewById(R.id.gate);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All four activity lists are indexed by the same position, so they must have equal
        // length.
        holder.date.setText(activity.historyDate.get(position));
        holder.description.setText(activity.historyDescription.get(position));
        holder.gate.setText(activity.historyGate.get(position));
        // "ON" shows the ok icon, "OFF" the no icon, and any other value the exit icon; entries
        // must be non-null.
        if (activity.historyCheck.get(position).equals("ON"))
            this.holder.icon.setImageResource(R.drawable.ok);
        else if (activity.historyCheck.get(position).equals("OFF"))
            this.holder.icon.setImageResource(R.drawable.no);
        else
            this.holder.icon.setImageResource(R.drawable.exit);
        return convertView;
    }
}
