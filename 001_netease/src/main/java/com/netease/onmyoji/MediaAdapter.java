/*
 * Binds a list of image entries to square grid cells, decoding each image scaled to near the cell
 * size and showing its check mark from a selection list shared by reference with the picker
 * activity. A tap edits that shared list in place and then asks the activity to refresh, so both
 * always read the same selection. updateData swaps only the entries and keeps the selection.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker's grid: one square cell of cellSize pixels per image, with a mark when chosen. A tap
 * chooses or un-chooses the image in the selected list (at most maxSelect) and tells the picker.
 */
public class MediaAdapter extends BaseAdapter {
    private final Activity m_activity;
    private List<MediaBean> m_list;
    /**
     * The caller's list itself, not a copy; the taps handled here change what the picker reads.
     */
    private final ArrayList<String> m_selected;
    private final int m_cellSize;
    private final int m_maxSelect;

    public MediaAdapter(Activity activity, List<MediaBean> list, ArrayList<String> selected, int cellSize, int maxSelect) {
        m_activity = activity;
        m_list = list;
        m_selected = selected;
        m_cellSize = cellSize;
        m_maxSelect = maxSelect;
    }

    public void updateData(List<MediaBean> list) {
        m_list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int position) {
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = m_activity.getLayoutInflater().inflate(R.layout.neox_imagepicker_item, parent, false);
            cell.setLayoutParams(new AbsListView.LayoutParams(m_cellSize, m_cellSize));
        }
        final String path = m_list.get(position).path;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size is the shorter side divided by the cell size: a 4000x3000 photo in a
        // 300-pixel cell gives 3000/300 = 10, which the decoder rounds down to a power of two, 8.
        // An unreadable file leaves the bounds at -1, giving 0, which max(1, ...) raises to 1; a
        // cell size of 0 is divided as 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / Math.max(1, m_cellSize));
        options.inJustDecodeBounds = false;
        ((ImageView) cell.findViewById(R.id.item_image)).setImageBitmap(BitmapFactory.decodeFile(path, options));
        cell.findViewById(R.id.item_check).setSelected(m_selected.contains(path));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the selection already holds maxSelect paths, tapping an unchosen image
                // leaves the list as it is, but the picker is still told.
                if (m_selected.contains(path)) {
                    m_selected.remove(path);
                } else if (m_selected.size() < m_maxSelect) {
                    m_selected.add(path);
                }
                ((NeoXImagePickerActivity) m_activity).updateSelected(true);
            }
        });
        return cell;
    }
}
