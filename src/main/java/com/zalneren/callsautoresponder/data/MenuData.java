/*
 * Describes one menu entry: names, optional left and right images kept as encoded bytes, a default
 * id, a category, link, tag, sku, feature name, flags and an optional list of child entries.
 * Images are decoded into BitmapDrawables only when a getter asks for them. resolveId prefers the
 * id that the app database stores under the entry's name. Unset numbers stay at -1 and unset
 * references at null.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;
import com.zalneren.callsautoresponder.db.AppDatabase;

public class MenuData {

  /**
   * -1 marks an id that was never assigned; only the full constructor sets it.
   */
  private int id = -1;
  private int order = -1;
  private String name = null;
  private String subname = null;
  private byte[] leftImageBytes = null;
  /**
   * Returned by resolveId when the menu table has no id for this name; the first constructor fills
   * it from its imgId argument.
   */
  private int defaultId = -1;
  private byte[] rightImageBytes = null;
  private int categoryId = -1;
  private String categoryName = null;
  private boolean enabled = false;
  private String tag = null;
  private String link = null;
  private boolean isStatic = false;
  private String sku = null;
  private String appFeature = null;
  private boolean visible = false;
  /**
   * Null until addSubItem is first called, so callers should test with hasSubItems rather than
   * reading the list directly.
   */
  private List<MenuData> subItems = null;

  public MenuData() {
  }

  /**
   * Leaves id, order, sku, appFeature, subname, link and categoryName at -1 or null and visible at
   * false; only this constructor and the full one set the tag.
   */
  public MenuData(String name, int imgId, int categoryId, boolean enabled, boolean isStatic, String tag) {
    this.name = name;
    this.defaultId = imgId;
    this.categoryId = categoryId;
    setEnabled(enabled);
    setStatic(isStatic);
    this.tag = tag;
  }

  /**
   * Builds an entry with no images, subname, link, tag or category name; those stay null.
   */
  public MenuData(String name, int defaultId, int categoryId, boolean enabled, boolean isStatic, int order, String sku, String appFeature, boolean visible) {
    this.name = name;
    this.defaultId = defaultId;
    this.categoryId = categoryId;
    setEnabled(enabled);
    setStatic(isStatic);
    this.order = order;
    this.sku = sku;
    this.visible = visible;
    setAppFeature(appFeature);
  }

  /**
   * Sets every field except subItems, which stays null until addSubItem.
   */
  public MenuData(int id, String name, String subname, byte[] leftImageBytes, int defaultId, byte[] rightImageBytes,
                  String tag, String link, int categoryId, String categoryName, boolean enabled, boolean isStatic,
                  int order, String sku, String appFeature, boolean visible) {
    this.id = id;
    this.name = name;
    this.subname = subname;
    this.leftImageBytes = leftImageBytes;
    this.defaultId = defaultId;
    this.tag = tag;
    this.link = link;
    this.categoryId = categoryId;
    this.categoryName = categoryName;
    setEnabled(enabled);
    this.rightImageBytes = rightImageBytes;
    this.isStatic = isStatic;
    this.order = order;
    this.sku = sku;
    this.visible = visible;
    setAppFeature(appFeature);
  }

  public void setSku(String sku) {
    this.sku = sku;
  }

  public void setSubname(String subname) {
    this.subname = subname;
  }

  public void setStatic(boolean aStatic) {
    isStatic = aStatic;
  }

  public void setLeftImageBytes(byte[] leftImageBytes) {
    this.leftImageBytes = leftImageBytes;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public void addSubItem(MenuData data) {
    // Creates the list lazily so that entries without children keep subItems null.
    if (subItems == null) {
      subItems = new ArrayList<>();
    }
    subItems.add(data);
  }

  public String getAppFeature() {
    return appFeature;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public int getCategoryId() {
    return categoryId;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getId() {
    return id;
  }

  public byte[] getRightImageBytes() {
    return rightImageBytes;
  }

  /**
   * Decodes the stored bytes afresh on every call at their natural size, and returns null only
   * when no bytes are set.
   */
  public BitmapDrawable getRightImageDrawable() {
    return rightImageBytes == null ? null : new BitmapDrawable(BitmapFactory.decodeByteArray(rightImageBytes, 0, rightImageBytes.length));
  }

  /**
   * Decodes on every call; a failed decode, which gives a null bitmap, or any thrown exception
   * yields null, and the exception is logged only when logging is on.
   */
  public BitmapDrawable getLeftImageDrawable(int width, int height) {
    if (leftImageBytes == null) {
      return null;
    }
    BitmapDrawable leftImageDrawable = null;
    Bitmap bitmap = null;
    try {
      bitmap = BitmapFactory.decodeByteArray(leftImageBytes, 0, leftImageBytes.length);
      // Scales only when both sizes are positive, so passing 0 or a negative width or height keeps
      // the natural size; for example, 48 by 48 scales and 0 by 48 does not.
      if (bitmap != null && width > 0 && height > 0) {
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
      }
      if (bitmap != null) {
        leftImageDrawable = new BitmapDrawable(bitmap);
      }
    } catch (Exception e) {
      if (Logger.enabled) {
        Logger.error("MenuData", "getLeftImgDrawable exception " + e.getMessage());
      }
    }
    return leftImageDrawable;
  }

  public String getLink() {
    return link;
  }

  public String getName() {
    return name;
  }

  public String getSku() {
    return sku;
  }

  public List<MenuData> getSubItems() {
    return subItems;
  }

  public String getSubname() {
    return subname;
  }

  // Id stored in the database for this name, or the default id when none is found
  public int resolveId(Context context) {
    // Any negative result counts as not found, so -1 yields defaultId, while 0 or a larger id from
    // the table is returned unchanged.
    int dbId = AppDatabase.getInstance(context).getMenuTable().getIdByName(name);
    return dbId < 0 ? defaultId : dbId;
  }

  public byte[] getLeftImageBytes() {
    return leftImageBytes;
  }

  public String getTag() {
    return tag;
  }

  public int getOrder() {
    return order;
  }

  public boolean hasSubItems() {
    // True only for a list holding at least one item, so an entry with no children added and an
    // emptied list both give false.
    return subItems != null && subItems.size() > 0;
  }

  public boolean isStatic() {
    return isStatic;
  }

  public void setAppFeature(String appFeature) {
    this.appFeature = appFeature;
  }

  public void setCategoryId(int categoryId) {
    this.categoryId = categoryId;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setRightImageBytes(byte[] rightImageBytes) {
    this.rightImageBytes = rightImageBytes;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Prints the byte array lengths, not their contents, and the word null for absent images.
    sb.append("MenuData : ")
      .append(" id:").append(id)
      .append(" name:").append(name)
      .append(" subname:").append(subname)
      .append(" left icon length:").append(leftImageBytes == null ? "null" : leftImageBytes.length)
      .append(" left image:").append(defaultId)
      .append(" img length:").append(rightImageBytes == null ? "null" : rightImageBytes.length)
      .append(" category id:").append(categoryId)
      .append(" category :").append(categoryName)
      .append(" link:").append(link)
      .append(" static:").append(isStatic)
      .append(" sku:").append(sku)
      .append(" appFeature=").append(appFeature)
      .append(" visible=").append(visible);

    return sb.toString();
  }
}
