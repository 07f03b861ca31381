/*
 * Adds a contact group's name and contact count, and the name, type and label of its account, to
 * the shared group fields. toString gives a short display label and describe gives a full debug
 * line.
 */
package com.zalneren.callsautoresponder.data;

public class ContactGroupData extends AbstractGroupData {

  private int contactCount;
  private String groupName;
  private String accountName;
  private String accountType;
  private String accountLabelString;

  public String getAccountLabelString() {
    return accountLabelString;
  }

  public String getAccountName() {
    return accountName;
  }

  public String getAccountType() {
    return accountType;
  }

  /**
   * Builds a one-line dump of every field, including the inherited id and showGroupName, for
   * logging rather than display.
   */
  public String describe() {
    StringBuilder sb = new StringBuilder();
    sb.append("ContactGroupData group_name=").append(groupName).append(" contactCount=").append(contactCount).append(" id=").append(id).append(" accountLabelString=").append(accountLabelString).append(" showGroupName").append(showGroupName).append(" accountName=").append(
        accountName).append(" accountType=").append(accountType);
    return sb.toString();
  }

  public String getGroupName() {
    return groupName;
  }

  public void setAccountLabelString(String accountLabelString) {
    this.accountLabelString = accountLabelString;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public void setAccountType(String accountType) {
    this.accountType = accountType;
  }

  public void setContactCount(int contactCount) {
    this.contactCount = contactCount;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  @Override
  public String toString() {
    // Display text such as Friends (12) for groupName Friends and contactCount 12; a null name
    // prints as null (12).
    return groupName + " (" + contactCount + ")";
  }
}
