/*
 * ArrayAdapter that renders each string in the item_bltc_menu layout and can recolour the text of
 * every row.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tw.com.alvovik.light.R;

/**
 * One text row per menu entry, backed by the caller's list.
 */
public class BltcMenuAdapter extends ArrayAdapter<String> {
    protected Context mContext;
    /**
     * Null until setTextColor is called, so rows keep the layout's own color until then.
     */
    private Integer mTextColor;

    public BltcMenuAdapter(Context context, List<String> list) {
        super(context, R.layout.item_bltc_menu, R.id.text_menu_item, list);
        mContext = context;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        // Redraws the rows so the new color applies at once.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Once set, the color is never cleared, so a recycled row needs no reset.
        if (mTextColor != null) {
            ((TextView) view.findViewById(R.id.text_menu_item)).setTextColor(mTextColor);
        }
        return view;
    }
}
