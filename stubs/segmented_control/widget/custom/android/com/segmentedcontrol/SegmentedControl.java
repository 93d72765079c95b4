/*
 * Stand-in for the segmented control library, which no registry here serves: a row of segments
 * (columns), one of which can be selected by a tap or by code. Its labels come from
 * android:entries, or are 1..n after setColumnCount(n).
 */
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds its children as equal-width TextViews on each setSegments call, clearing any selection,
 * and recolours them in setSelectedSegment. A tap first selects its column and then notifies each
 * listener in the order they were added. There is only one row, so the row reported is always 0.
 */
public class SegmentedControl extends LinearLayout {

    public interface OnSegmentClickListener {
        void onSegmentClick(SegmentViewHolder segmentViewHolder);
    }

    public static class SegmentViewHolder {
        private final int column;

        SegmentViewHolder(int column) {
            this.column = column;
        }

        public int getColumn() {
            return column;
        }
    }

    private final List<OnSegmentClickListener> listeners = new ArrayList<>();
    private int selectedColumn = -1;

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = array.getTextArray(0);
        array.recycle();
        if (entries != null) {
            setSegments(entries);
        }
    }

    public void setColumnCount(int columnCount) {
        CharSequence[] labels = new CharSequence[columnCount];
        for (int i = 0; i < columnCount; i++) {
            labels[i] = String.valueOf(i + 1);
        }
        setSegments(labels);
    }

    private void setSegments(CharSequence[] labels) {
        removeAllViews();
        selectedColumn = -1;
        for (int i = 0; i < labels.length; i++) {
            final int column = i;
            TextView segment = new TextView(getContext());
            segment.setText(labels[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(0, 24, 0, 24);
            segment.setOnClickListener(v -> {
                setSelectedSegment(column);
                for (OnSegmentClickListener listener : listeners) {
                    listener.onSegmentClick(new SegmentViewHolder(column));
                }
            });
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setSelectedSegment(-1);
    }

    /** Selects the segment at that column; an index outside the row selects none. */
    public void setSelectedSegment(int column) {
        selectedColumn = column >= 0 && column < getChildCount() ? column : -1;
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            segment.setBackgroundColor(i == selectedColumn ? Color.rgb(21, 101, 192) : Color.rgb(224, 224, 224));
            segment.setTextColor(i == selectedColumn ? Color.WHITE : Color.BLACK);
        }
    }

    /** {column, row} of the selected segment, {-1, -1} while none is. */
    public int[] getLastSelectedColumnAndRow() {
        return selectedColumn == -1 ? new int[]{-1, -1} : new int[]{selectedColumn, 0};
    }

    public void addOnSegmentClickListener(OnSegmentClickListener listener) {
        listeners.add(listener);
    }
}
