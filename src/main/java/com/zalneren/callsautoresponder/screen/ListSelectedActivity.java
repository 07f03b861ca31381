/*
 * Base for list screens where the user picks one AbstractGroupData item. ItemAdapter holds the
 * items and draws each row. ItemClickListener marks the clicked item visible, clears the previous
 * one and records the id in selectedId, which is saved and restored with the instance state.
 * ListQueryHandler runs a content query in the background and, if the activity is still alive,
 * stores the cursor and calls onCursorLoaded. Subclasses set the layout, create the adapter and
 * react through onCursorLoaded and onItemSelected, and may turn on check mode or custom binding.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalneren.callsautoresponder.R;
import app.logging.Logger;

import com.zalneren.callsautoresponder.data.AbstractGroupData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public abstract class ListSelectedActivity extends BaseActivity {
  protected Button cancelButton4;
  protected ItemAdapter adapter;

  /**
   * Id of the selected item, where -1 means none; findItemById returns null for any negative id.
   */
  protected long selectedId = -1;
  protected Cursor cursor;

  protected int getItemLayoutRes() {
    return R.layout.simple_list_item;
  }

  protected abstract void onCursorLoaded();

  @Override
  protected boolean initContent(Bundle savedInstanceState) {
    // No layout is set here, so a layout containing cancel_Button must already be in place, or the
    // lookup returns null.
    cancelButton4 = (Button) findViewById(R.id.cancel_Button);
    cancelButton4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Logger.enabled) Logger.log("ListSelectedActivity", "cancelButton.onClick");
        finish();
      }
    });

    return true;
  }

  protected ViewHolder createViewHolder() {
    return new ViewHolder();
  }

  /**
   * selectedId comes from the saved state when there is one, and the adapter must exist before
   * this call. A null items list leaves the adapter empty.
   */
  protected void restoreItems(Bundle savedInstanceState, ArrayList<? extends AbstractGroupData> items) {
    if (savedInstanceState != null) {
      selectedId = savedInstanceState.getLong("selected_id");
    }
    adapter.clear();
    if (items != null) {
      adapter.addAll(items);
    }
  }

  protected boolean isCheckMode() {
    return false;
  }

  protected ViewHolder initViewHolder(LayoutInflater inflater, View v, ViewGroup parent) {
    ViewHolder vh = createViewHolder();
    vh.textView = (TextView) v.findViewById(R.id.text);
    vh.bindViews(v);

    return vh;
  }


  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    // Saved under the key that restoreItems reads back.
    savedInstanceState.putLong("selected_id", selectedId);
    super.onSaveInstanceState(savedInstanceState);
  }

  public void onBindItem(ViewHolder vh, AbstractGroupData item) {

  }

  protected abstract void onItemSelected(AbstractGroupData item);

  @Override
  protected void onDeleteModeToggled(boolean toggled) {
    if (toggled) {
      cancelButton4.setVisibility(View.GONE);
    } else {
      cancelButton4.setVisibility(View.VISIBLE);
    }
  }

  protected boolean isHighlightSelected() {
    return true;
  }

  protected class ItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (Logger.enabled) Logger.log("ListSelectedActivity", "onItemClick");
      ArrayAdapter adapter = (ArrayAdapter) ListSelectedActivity.this.adapter;
      if (adapter == null) {
        return;
      }
      AbstractGroupData item = (AbstractGroupData) adapter.getItem(position);
      if (item != null) {
        long id1 = item.getId();
        // There are three cases. Clicking the already selected id keeps it selected. Clicking
        // another item that is visible unmarks it and clears selectedId. Otherwise the clicked
        // item is marked, the previous selection is unmarked and selectedId moves to it. Example:
        // with selectedId 5, clicking unmarked item 7 shows 7, hides 5 and sets selectedId to 7.
        if (id1 == selectedId) {
          item.setVisible(true);
        } else {
          if (item.isVisible()) {
            item.setVisible(false);
            selectedId = -1;
          } else {
            item.setVisible(true);
            if (selectedId >= 0) {
              AbstractGroupData item1 = ListSelectedActivity.this.adapter.findItemById(selectedId);
              if (item1 != null) {
                item1.setVisible(false);
              }
            }
            selectedId = id1;
          }
        }
        // Invalidating redraws every row, so getView applies the new highlight. onItemSelected
        // then runs for every non-null item, including a deselect.
        ListSelectedActivity.this.adapter.notifyDataSetInvalidated();
        onItemSelected(item);
      } else {
        if (Logger.enabled)
          Logger.log("ListSelectedActivity", "Error click position : no return item for position " + position);
      }
    }

  }

  class ViewHolder extends CheckBoxHolder {
    public TextView textView;
    public CheckBox checkBox2;
  }

  protected class ListQueryHandler extends AsyncQueryHandler {
    protected final WeakReference<Activity> activityRef;

    public ListQueryHandler(Context context, Activity activity) {
      super(context.getContentResolver());

      activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      if (Logger.enabled) Logger.log("ListSelectedActivity", "onQueryComplete");

      Activity activity = activityRef.get();
      // A result for a finished or collected activity has no consumer, so its cursor is closed
      // here.
      if (activity == null || activity.isFinishing()) {
        if (cursor != null && cursor.isClosed() == false) {
          if (Logger.enabled)
            Logger.log("ListSelectedActivity", "onQueryComplete. Activity finished. Close cursor");
          cursor.close();
        }
        return;
      }

      // A null cursor is ignored, and onCursorLoaded is not called.
      if (cursor != null) {
        ListSelectedActivity.this.cursor = cursor;
        if (Logger.enabled)
          Logger.log("ListSelectedActivity", "onQueryComplete cursor count=" + cursor.getCount());
        onCursorLoaded();
      }
    }
  }

  protected class ItemAdapter extends ArrayAdapter<AbstractGroupData> {


    public ItemAdapter(Context context, int layaout) {
      super(context, layaout);
    }


    /**
     * Scans all items in order and returns the first whose id matches, or null for a negative id
     * or no match.
     */
    public AbstractGroupData findItemById(long _id) {
      if (_id >= 0) {
        for (int i = 0; i < getCount(); i++) {
          AbstractGroupData item = getItem(i);
          if (item != null) {
            long id = item.getId();
            if (_id == id) {
              return item;
            }
          }
        }
      }

      return null;
    }

    @Override
    public void addAll(Collection<? extends AbstractGroupData> collection) {
      // On SDK levels above 11 the bulk addAll is used; otherwise the items are added one at a
      // time.
      if (Build.VERSION.SDK_INT > 11) {
        super.addAll(collection);
      } else {
        for (AbstractGroupData item : collection) {
          super.add(item);
        }
      }
    }

    /**
     * Row ids are the items' own ids.
     */
    public long getItemId(int position) {
      AbstractGroupData grp = getItem(position);
      return grp.getId();
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
      final TextView listItemView;
      final ViewHolder vHolder;
      View v = convertView;

      // Each row is inflated once and then reused; the ViewHolder stored as the tag avoids
      // repeated view lookups.
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(getItemLayoutRes(), parent, false);
        vHolder = initViewHolder(vi, v, parent);
        v.setTag(vHolder);
      } else {
        vHolder = (ViewHolder) v.getTag();
      }
      final AbstractGroupData item = getItem(position);

      if (isCheckMode()) {
        final CheckBox cb = vHolder.checkBox2;
        cb.setVisibility(View.VISIBLE);
        // The new listener is attached before setChecked, so setting this item's state cannot fire
        // a listener left on a recycled row for a different item.
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            item.setEnabled(isChecked);
          }
        });
        cb.setChecked(item.isEnabled());
      }

      // In skip mode the delete checkbox is ticked when the item's id is in selectedIds, but only
      // if updateCheckBox reports it visible.
      if (isSkipAllowed()) {
        vHolder.checkBox = (CheckBox) v.findViewById(R.id.delete_id);
        vHolder.divider = v.findViewById(R.id.checkbox_delim);
        boolean checkBoxVisible = ListSelectedActivity.this.updateCheckBox(position, vHolder);
        if (checkBoxVisible) {
          boolean checked = selectedIds.contains(item.getId());
          vHolder.checkBox.setChecked(checked);
        }
      }

      onBindItem(vHolder, item);

      listItemView = vHolder.textView;

      // The row text is the item's toString().
      listItemView.setText(item.toString());

      if (!isCheckMode()) {
        // Both branches set a colour because a recycled row keeps the previous item's background.
        if (item.isVisible() && isHighlightSelected()) {
          v.setBackgroundColor(getResources().getColor(R.color.selected_light_bg));
        } else {
          v.setBackgroundColor(getResources().getColor(R.color.light_bg));
        }
        listItemView.setTextColor(Color.BLACK);
      }
      return v;
    }
  }
}
