/*
 * Binds a list of RecordItem rows to views, each showing a name, a size label and a checkbox icon,
 * plus one optional highlighted row. Checked rows are kept as positions in a list handed in by the
 * caller. The adapter edits that list in place when a checkbox is tapped or selectAll runs, so the
 * caller reads the selection from the same list. After each tap the SelectionListener is told;
 * setData swaps both lists and clears the highlight.
 */
package com.torridex.voicechanger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import util.RecordUtils;

import java.util.List;

public class RecordListAdapter extends BaseAdapter {
    private List<RecordItem> items = null;
    /**
     * Positions into items, not items themselves; getView tests membership with contains, so their
     * order here does not matter.
     */
    private List<Integer> checkedPositions = null;
    private Context context = null;
    private LayoutInflater inflater = null;
    private SelectionListener listener;
    /**
     * Index of the highlighted row, or -1 for none; setData resets it, and setSelectedPosition
     * accepts any value without checking it.
     */
    private int selectedPosition = -1;

    public RecordListAdapter(SelectionListener initListener, Context context, List<RecordItem> items, List<Integer> checkedPositions) {
        this.listener = initListener;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.checkedPositions = checkedPositions;
        this.selectedPosition = -1;
    }

    /**
     * Drops every reference; getCount reads items, so setData must come before the list asks for
     * rows again.
     */
    public void clear() {
        this.checkedPositions = null;
        this.items = null;
        this.inflater = null;
        this.context = null;
        this.listener = null;
        this.selectedPosition = -1;
    }

    public void setData(List<RecordItem> items, List<Integer> checkedPositions) {
        this.checkedPositions = checkedPositions;
        this.items = items;
        selectedPosition = -1;
        super.notifyDataSetChanged();
    }

    public void selectAll(boolean selectState) {
        if (items != null && checkedPositions != null) {
            // With no items the checked list is left as it is and no refresh happens.
            if (items.size() == 0) {
                return;
            }
            // Example: three items and true give [0, 1, 2]; false leaves the list empty.
            checkedPositions.clear();
            if (selectState) {
                for (int i = 0; i < items.size(); i++) {
                    checkedPositions.add(i);
                }
            }
            super.notifyDataSetChanged();
        }
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh view gets its holder and one click listener; recycled views reuse both and are
        // only rebound below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.voice_item, null);
            holder = new ViewHolder();

            holder.checkBox = convertView.findViewById(R.id.record_check_box);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the row this view was last bound to, set on each bind in
                    // getView, so one listener per inflated view serves whichever row it currently
                    // shows.
                    Integer position = (Integer) v.getTag();
                    if (position >= 0 && position < items.size()) {
                        // remove(int) on a List<Integer> takes a slot index, not a value, so the
                        // position's slot is looked up first; a non-negative result is treated as
                        // already checked.
                        int index = RecordUtils.indexOf(checkedPositions, position);
                        if (index >= 0) {
                            // 已经选中
                            checkedPositions.remove(index);
                            ((ImageView) v).setImageResource(R.drawable.ic_checkbox_unchecked);
                        } else {
                            // 没有选中
                            checkedPositions.add(position);
                            ((ImageView) v).setImageResource(R.drawable.ic_checkbox_checked);
                        }
                        // Only this tap path notifies the listener; selectAll and setData do not,
                        // and the icon was already swapped above without a full refresh.
                        listener.onSelectionChanged();
                    }
                }
            });

            holder.nameView = convertView.findViewById(R.id.record_file_name);
            holder.sizeView = convertView.findViewById(R.id.record_file_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding is skipped when the position is past the end of items, leaving the view's old
        // content.
        if (position < items.size()) {
            holder.checkBox.setTag(position);
            RecordItem item = items.get(position);
            holder.nameView.setText(item.getName());
            // The label is the text_size string followed directly by the formatted size.
            String sizeString = context.getString(R.string.text_size) + RecordUtils.formatSize(item.getSize());
            holder.sizeView.setText(sizeString);
            boolean checked = checkedPositions.contains(position);
            int checkRes = checked ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked;
            holder.checkBox.setImageResource(checkRes);
            // The selected row gets a plain colour; every other row gets the normal item
            // background drawable.
            convertView.setBackgroundResource(selectedPosition == position ? R.color.mhm_color_list_selected : R.drawable.list_item_background);
        }
        return convertView;
    }

    private class ViewHolder {
        public ImageView checkBox;
        public TextView nameView;
        public TextView sizeView;
    }

    public interface SelectionListener {
        public void onSelectionChanged();
    }
}
