/*
 * Click handler that toggles a content view between shown and gone and swaps an icon to match. It
 * can be set as the OnClickListener of any view.
 */
package com.zalneren.callsautoresponder.ui;

import android.view.View;
import android.widget.ImageView;

import app.res.DrawableIds;

public class Expander implements View.OnClickListener {

    ImageView expanderIcon;
    View content;
    boolean expanded;

    public Expander(ImageView expanderIcon, View content, boolean expanded) {
        this.expanderIcon = expanderIcon;
        this.content = content;
        this.expanded = expanded;
        // Applies the starting flag at once, so the icon and content match before any click.
        updateState();
    }

    private void updateState() {
        if (expanded) {
            expanderIcon
                    .setBackgroundResource(DrawableIds.expander_close);
            content.setVisibility(View.VISIBLE);
        } else {
            expanderIcon
                    .setBackgroundResource(DrawableIds.expander_open);
            // GONE, unlike INVISIBLE, also frees the content's layout space.
            content.setVisibility(View.GONE);
        }
    }

    public void toggle() {
        expanded = !expanded;
        updateState();
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onClick(View v) {
        toggle();
    }


}
