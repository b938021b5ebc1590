/*
 * Supplies the rows of a category list from a list of category objects. An entry with a separator
 * title becomes a header row, and every other entry becomes a row with a title, a text colour and
 * an icon. The two-argument constructor builds a compact form for a Spinner: black text, no icon
 * or bottom separator, and a single view type. A row whose id is null or contains
 * TVBConst.unableFilterString is disabled, so it cannot be picked.
 */
package com.telmerix.rtvbroadcaster.archive.category;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmerix.rtvbroadcaster.R;
import com.telmerix.rtvbroadcaster.common.TVBConst;

import java.util.ArrayList;

public class ArchiveCategoryAdaptor extends BaseAdapter {

    private static final int ITEM_VIEW_TYPE_NEED_SEPARATOR = 1;
    private static final int ITEM_VIEW_TYPE_GENERAL = 0;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;
    private Activity activity;
    private ArrayList<ArchiveCategoryObj> categories;
    private int color;
    public int selected = 1;
    private boolean isHide = false;

    /**
     * Spinner form: text is black, and icons and bottom separators are hidden by getView.
     */
    public ArchiveCategoryAdaptor(Activity activity, ArrayList<ArchiveCategoryObj> categories) {
        this.activity = activity;
        this.categories = categories;
        this.color = Color.BLACK;
        this.isHide = true;
    }

    /**
     * List form: the caller chooses the title colour, and icons and separators stay visible.
     */
    public ArchiveCategoryAdaptor(Activity activity, ArrayList<ArchiveCategoryObj> categories,int color) {
        this.activity = activity;
        this.categories = categories;
        this.color = color;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public ArchiveCategoryObj getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // A Spinner (the hidden-icon use) takes only adapters of one view type since API 21.
        return isHide ? 1 : ITEM_VIEW_TYPE_COUNT;
    }

    /**
     * Any non-null separator title, even an empty one, makes the entry a header row.
     */
    @Override
    public int getItemViewType(int position) {
        ArchiveCategoryObj obj = categories.get(position);
        if (obj.getSeparatorTitle() != null) {
            return ITEM_VIEW_TYPE_NEED_SEPARATOR;
        } else {
            return ITEM_VIEW_TYPE_GENERAL;
        }
    }

    /**
     * Returning false makes the list ask isEnabled for each row instead of treating every row as
     * selectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Example: an id of null, or one that contains TVBConst.unableFilterString, gives false; any
     * other id gives true.
     */
    @Override
    public boolean isEnabled(int position) {
        ArchiveCategoryObj obj = getItem(position);
        if ((obj.getId() != null) && !obj.getId().contains(TVBConst.unableFilterString)){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater = activity.getLayoutInflater();
        Holder holder = new Holder();
        int type = getItemViewType(position);
        ArchiveCategoryObj category = categories.get(position);

        if (type == ITEM_VIEW_TYPE_NEED_SEPARATOR) {
            view = inflater.inflate(R.layout.archive_category_item_header, null);
            holder.separatorTitle = (TextView) view.findViewById(R.id.archive_category_item_txt_separator);
            holder.separatorTitle.setText(category.getSeparatorTitle());
        } else {
            view = inflater.inflate(R.layout.archive_category_item, null);
            holder.title = (TextView) view.findViewById(R.id.archive_category_item_txt_title);
            holder.icon = (ImageView)view.findViewById(R.id.archive_category_item_icon);
            holder.bottomSeparator = (RelativeLayout)view.findViewById(R.id.bottom_separator);
            holder.linearLayout = (LinearLayout)view.findViewById(R.id.category_item);
            holder.title.setText(category.getTitle());
            holder.title.setTextColor(color);
            holder.icon.setImageResource(category.getIcon());
            view.setSelected(false);
        }

        // Separator rows have no icon or bottom separator to hide
        if (isHide && type == ITEM_VIEW_TYPE_GENERAL) {
            holder.icon.setVisibility(View.GONE);
            holder.bottomSeparator.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Keeps the views found during one getView call; it is not attached to the row, so it lives
     * only for that call.
     */
    private class Holder {
        TextView title;
        TextView separatorTitle;
        ImageView icon;
        LinearLayout linearLayout;
        RelativeLayout bottomSeparator;
    }
}
