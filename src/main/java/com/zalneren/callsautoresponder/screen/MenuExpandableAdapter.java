/*
 * Backs an expandable menu list with an array of MenuData groups, whose sub-items become the
 * children. Group rows are built fresh on each call. Position 0 always gets a fixed first-item
 * layout. Later rows get a category header when the category changes from the previous entry, a
 * divider when the next entry shares the category, a left icon and an optional right background
 * image. Icon size is measured once from the first decodable icon and cached in iconWidth and
 * iconHeight. Each group view also expands its own group, so the rendered groups stay open.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import app.logging.Logger;
import com.zalneren.callsautoresponder.data.MenuData;

public class MenuExpandableAdapter extends BaseExpandableListAdapter {

    private AppCompatActivity activity;
    private MenuData[] groups;
    private LayoutInflater inflater;
    /**
     * Cached icon size in pixels, where -1 means not measured yet. It is passed as is to
     * getLeftImageDrawable until a row with a resolvable icon sets it.
     */
    private int iconWidth = -1;
    private int iconHeight = -1;

	public MenuExpandableAdapter(AppCompatActivity appCompatActivity, MenuData[] groups) {
        this.activity = appCompatActivity;
        this.groups = groups;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Drops the references held by the adapter. Afterwards getGroupCount reports 0.
     */
    public void release() {
        groups = null;
        activity = null;
        inflater = null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null for a negative or out-of-range group, a null group, a group without
        // sub-items, or a negative child position.
        if (groupPosition >= 0 && groups.length > groupPosition && childPosition >= 0 && groups[groupPosition] != null && groups[groupPosition].getSubItems() != null ) {
            return groups[groupPosition].getSubItems().get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if (groupPosition >= 0 && groups.length > groupPosition && childPosition >= 0 && groups[groupPosition] != null && groups[groupPosition].getSubItems() != null ) {
            return groups[groupPosition].getSubItems().get(childPosition).getId();
        }
        return -1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled convertView is reused, so only new rows are inflated.
            view = inflater.inflate(R.layout.simple_list_item_1, null);
        }
        MenuData subItem = (MenuData)getChild(groupPosition, childPosition);
        TextView headerText = (TextView) view.findViewById(ViewIds.text1);
        headerText.setText(subItem.getSubname());
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition >= 0 && groups.length > groupPosition ) {
            List<MenuData> subItems = groups[groupPosition].getSubItems();
            return subItems != null ? subItems.size() : 0;
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition >= 0 && groups.length > groupPosition ) {
            return groups[groupPosition];
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return groups != null ? groups.length : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        if (groupPosition >= 0 && groups.length > groupPosition ) {
            return groups[groupPosition].getId();
        }
        return -1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView;
        // The first row uses its own layout and skips all the category, icon and background logic
        // below.
        if (groupPosition == 0) {
            rowView = inflater.inflate(R.layout.menu_first_item, parent, false);
            return rowView;
        }

        rowView = inflater.inflate(R.layout.menu_item, parent, false);
        MenuData prevItem = (groupPosition == 0) ? null : groups[groupPosition - 1];
        MenuData currentItem = groups[groupPosition];
        MenuData nextItem = (groupPosition >= groups.length - 1) ? null : groups[groupPosition + 1];

        // Example: with categories A, A, B at positions 1, 2 and 3, where 3 is last, position 1
        // gets a header if position 0 differs and a divider because position 2 matches. Position 2
        // gets no header and no divider, and position 3 gets a header.
        boolean addCategory = prevItem == null || prevItem.getCategoryId() != currentItem.getCategoryId();
        boolean addDivider = nextItem != null && nextItem.getCategoryId() == currentItem.getCategoryId();

        TextView categoryNameView = (TextView) rowView.findViewById(ViewIds.category_name);
        // Disabled items never show a category header, even when they start a category.
        if (addCategory && currentItem.isEnabled()) {
            categoryNameView.setText(currentItem.getCategoryName());
            categoryNameView.setVisibility(View.VISIBLE);
        } else {
            categoryNameView.setVisibility(View.GONE);
        }

        final TextView textView = (TextView) rowView.findViewById(ViewIds.label);
        if (!TextUtils.isEmpty(currentItem.getName())) {
            textView.setText(currentItem.getName());
        }

        // When the item also resolves an icon id below, that icon replaces this left drawable,
        // since both calls set the left slot.
        BitmapDrawable leftBitmapDrawable = currentItem.getLeftImageDrawable(iconWidth, iconHeight);
        if (leftBitmapDrawable != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(leftBitmapDrawable, null, null, null);
        }

        if (currentItem.resolveId(activity) > 0) {
            // Measured only once: the bitmap's pixel size is scaled by densityDpi/160, so a 24 px
            // bitmap on a 480 dpi screen gives 24*480/160 = 72. A failed or null decode leaves the
            // cache at -1, so the next row tries again.
            if (iconWidth < 0 || iconHeight < 0) {
                Bitmap bmp = null;
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                try {
                    bmp = BitmapFactory.decodeResource(activity.getResources(), currentItem.resolveId(activity));
                } catch (Exception ex) {
                    if (Logger.enabled) Logger.error("MenuSimpleArrayAdapter", "decodeResource exception=" + ex.getMessage(), ex);
                }
                if (bmp != null) {
                    iconWidth = bmp.getWidth() * metrics.densityDpi / 160;
                    iconHeight = bmp.getHeight() * metrics.densityDpi / 160;
                }
            }

            textView.setCompoundDrawablesWithIntrinsicBounds(currentItem.resolveId(activity), 0, 0, 0);
        }
        BitmapDrawable rightBitmapDrawable = currentItem.getRightImageDrawable();

        if (rightBitmapDrawable != null) {
            Bitmap bitmap = rightBitmapDrawable.getBitmap();
            if (bitmap != null) {
                // A bitmap carrying a nine-patch chunk is stretched as a nine-patch background. A
                // plain bitmap is set as is, and the text view is forced to its height.
                byte[] chunk = bitmap.getNinePatchChunk();
                if(NinePatch.isNinePatchChunk(chunk) ){
                    //set the 9patch background to text view
                    NinePatchDrawable drawable = new NinePatchDrawable(activity.getResources(), bitmap, chunk, new Rect(), "name3.9.png");
                    textView.setBackgroundDrawable(drawable);
                } else {
                    textView.setBackgroundDrawable(rightBitmapDrawable);
                    if (Logger.enabled) Logger.debug("MenuSimpleArrayAdapter", "Set bg bitmap height " + bitmap.getHeight() + " width=" + bitmap.getWidth());
                    textView.setHeight(rightBitmapDrawable.getBitmap().getHeight());
                }
            }
        }
        View divider = rowView.findViewById(ViewIds.divider);
        divider.setVisibility(addDivider ? View.VISIBLE : View.GONE);
        // The parent must be an ExpandableListView or this cast throws. Expanding here keeps each
        // rendered group open without any action from the user.
        ExpandableListView elv = (ExpandableListView) parent;
        elv.expandGroup(groupPosition);
        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
