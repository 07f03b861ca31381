/*
 * Pairs a name with a comma-separated appConsts string, and optionally a stored id that stays -1
 * when the constructor is not given one.
 */
package com.zalneren.callsautoresponder.data;

public class IaBillingData {

  private int id = -1;

  private String name = null;

  private String appConsts = null;

  public IaBillingData(String name, String appConsts) {
    this.name = name;
    this.appConsts = appConsts;
  }

  public IaBillingData(int id, String name, String appConsts) {
    this.id = id;
    this.name = name;
    this.appConsts = appConsts;
  }

  public String getAppConsts() {
    return appConsts;
  }

  public String[] getAppConstsArray() {
    // Splits on bare commas with no trimming, so a,b gives two items while a, b keeps the leading
    // space on the second. String.split drops trailing empty parts, and a null appConsts throws
    // NullPointerException.
    return appConsts.split(",");
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("IaBillingData : ")
      .append("id=").append(id)
      .append(" name=").append(name)
      .append(" appConsts=").append(appConsts);
    return sb.toString();
  }

}
