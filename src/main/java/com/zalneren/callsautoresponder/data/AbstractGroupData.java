/*
 * Holds the id and the enabled, visible and show-group-name flags that group records such as
 * ContactGroupData share, with plain getters and setters.
 */
package com.zalneren.callsautoresponder.data;

public class AbstractGroupData {

  protected long id;
  protected boolean enabled;
  protected boolean visible;
  protected boolean showGroupName;

  public long getId() {
    return id;
  }

  public boolean isShowGroupName() {
    return showGroupName;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Takes an int and widens it into the long field, so only ids in the int range can be set
   * through this method.
   */
  public void setId(int id) {
    this.id = id;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setShowGroupName(boolean showGroupName) {
    this.showGroupName = showGroupName;
  }
}
