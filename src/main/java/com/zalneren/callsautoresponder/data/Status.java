/*
 * Holds one status: its id, type and name, a linked message id and optional Message, keywords with
 * a flag for matching inside a sentence, a subscription id and per-channel respond flags. It also
 * keeps three contact lists, chosen by a numeric code, and a block list. The class uses default
 * Java serialization with a debug log on each read and write, so any non-null Message, ContactData
 * or BlockData kept in it must itself be serializable for writing to succeed. describe builds a
 * full debug dump including each list's entries, while toString returns only the name for display.
 */
package com.zalneren.callsautoresponder.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import app.logging.Logger;

/*
 * Contains data for a single status
 */
public class Status implements Serializable {

  /**
   * A fixed value lets streams written earlier still match this class when fields are added.
   */
  private static final long serialVersionUID = 1284205435885152127L;
  private Message message;
  private int id;
  private int type;
  private String name;
  /**
   * Set by the constructor; both getMsgId and getMessageId return it.
   */
  private int msgId = -1;
  private int subscriptionId;
  private String keywords;
  private boolean visible;
  /**
   * This list and the three below stay null until set; getContactList and describe treat null as
   * absent.
   */
  private ArrayList<ContactData> sendingList;
  private ArrayList<ContactData> emergencyList;
  private ArrayList<ContactData> personalizedList;
  private ArrayList<BlockData> blockList;
  private boolean respondOnCall;
  /**
   * No constructor or setter assigns this, so a new object reports false from isActive.
   */
  private boolean active;
  private boolean keywordCanBePart;
  /**
   * No constructor or setter assigns this; describe prints it, and it is 0 on a new object.
   */
  private int messageType;
  private boolean respondOnWhatsappGroup;
  private boolean respondOnWhatsappBusinessGroup;
  private boolean respondOnFacebookGroup;
  private boolean respondOnSms;
  private boolean respondOnWhatsapp;
  private boolean respondOnWhatsappBusiness;
  private boolean respondOnFacebook;
  private boolean respondOnGoogleVoice;
  private boolean respondOnHangouts;
  private boolean respondOnInstagram;
  private boolean respondOnTelegram;
  private boolean respondOnLinkedIn;
  private boolean respondOnViber;
  private boolean respondOnSkype;

  /**
   * message starts null and must be attached with setMessage; all four lists also start null.
   */
  public Status(int id, int type, String name, int msgId, String keywords, boolean keywordCanBePart, int subscriptionId, boolean respondOnCall, boolean respondOnWhatsappGroup, boolean respondOnWhatsappBusinessGroup, boolean respondOnGoogleVoiceGroup, boolean respondOnFacebookGroup, boolean visible, boolean respondOnSms, boolean respondOnWhatsapp, boolean respondOnWhatsappBusiness, boolean respondOnFacebook,
                boolean respondOnGoogleVoice, boolean respondOnHangouts, boolean respondOnInstagram, boolean respondOnTelegram, boolean respondOnLinkedIn, boolean respondOnViber, boolean respondOnSkype) {
    this.id = id;
    this.type = type;
    this.name = name;
    this.msgId = msgId;
    this.message = null;
    setSubscriptionId(subscriptionId);
    this.respondOnCall = respondOnCall;
    this.respondOnWhatsappGroup = respondOnWhatsappGroup;
    this.respondOnWhatsappBusinessGroup = respondOnWhatsappBusinessGroup;
    this.respondOnFacebookGroup = respondOnFacebookGroup;
    setKeywords(keywords);
    this.keywordCanBePart = keywordCanBePart;
    this.visible = visible;
    this.respondOnSms = respondOnSms;
    this.respondOnWhatsapp = respondOnWhatsapp;
    this.respondOnWhatsappBusiness = respondOnWhatsappBusiness;
    this.respondOnFacebook = respondOnFacebook;
    this.respondOnGoogleVoice = respondOnGoogleVoice;
    this.respondOnHangouts = respondOnHangouts;
    this.respondOnInstagram = respondOnInstagram;
    this.respondOnTelegram = respondOnTelegram;
    this.respondOnLinkedIn = respondOnLinkedIn;
    this.respondOnViber = respondOnViber;
    this.respondOnSkype = respondOnSkype;
  }


  /**
   * Adds only a debug log around default serialization, so the stream holds the declared
   * non-static fields as they are.
   */
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    Logger.debug("Status", "readObject");
    in.defaultReadObject();
  }

  private void writeObject(ObjectOutputStream out)
      throws IOException {
    Logger.debug("Status", "writeObject");
    out.defaultWriteObject();
  }

  public boolean isRespondOnCall() {
    return respondOnCall;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setRespondOnWhatsappGroup(boolean respondOnWhatsappGroup) {
    this.respondOnWhatsappGroup = respondOnWhatsappGroup;
  }

  public void setRespondOnWhatsappBusinessGroup(boolean respondOnWhatsappBusinessGroup) {
    this.respondOnWhatsappBusinessGroup = respondOnWhatsappBusinessGroup;
  }

  public void setBlockList(ArrayList<BlockData> blockList) {
    this.blockList = blockList;
  }

  public void setKeywords(String keywords) {
    this.keywords = keywords;
  }

  // 1 = emergency list, 2 = personalized list, 3 = sending list
  public void setContactList(int status, ArrayList<ContactData> contactList) {
    // Any other code is ignored and leaves every list unchanged; the given list is stored by
    // reference, so later changes to it show through the getter.
    if (status == 1) {
      this.emergencyList = contactList;
    } else if (status == 2) {
      this.personalizedList = contactList;
    } else if (status == 3) {
      this.sendingList = contactList;
    }
  }

  public void setMessage(Message message) {
    this.message = message;
  }

  public void setRespondOnCall(boolean respondOnCall) {
    this.respondOnCall = respondOnCall;
  }

  public void setSubscriptionId(int subscriptionId) {
    this.subscriptionId = subscriptionId;
  }

  /**
   * Appends a list only when it is non-null and calls describe on each entry, so a null entry
   * inside a list throws NullPointerException. A null message prints as null.
   */
  public String describe() {
    StringBuilder sb = new StringBuilder();
    sb.append("Status _id :").append(id).append(" name:").append(name)
        .append(" type=").append(type).append(" messageType=").append(messageType)
        .append(" msg_id=").append(msgId).append(" subscrId=").append(subscriptionId)
        .append(" visible=").append(visible).append(" keyWords=").append(keywords)
        .append(" keywordCanBePart=").append(keywordCanBePart)
        .append(" message:").append(message)
        .append(" respondOnSms=").append(respondOnSms)
        .append(" respondOnWhatsapp=").append(respondOnWhatsapp)
        .append(" respondOnWhatsappBusiness:").append(respondOnWhatsappBusiness)
        .append(" respondOnFacebook=").append(respondOnFacebook)
        .append(" respondOnGoogleVoice=").append(respondOnGoogleVoice)
        .append(" respondOnHanguts=").append(respondOnHangouts)
        .append(" respondOnInstagram=").append(respondOnInstagram)
        .append(" respondOnTelegram=").append(respondOnTelegram)
        .append(" respondOnLinkedIn=").append(respondOnLinkedIn)
        .append(" respondOnViber=").append(respondOnViber)
        .append(" respondOnSkype=").append(respondOnSkype);
    if (emergencyList != null) {
      sb.append(" emergencyList [ ");
      for (ContactData data : emergencyList) {
        sb.append(data.describe()).append(",");
      }
      sb.append(" ] ");
    }
    if (personalizedList != null) {
      sb.append(" personilizedList [ ");
      for (ContactData data : personalizedList) {
        sb.append(data.describe()).append(",");
      }
      sb.append(" ] ");
    }
    if (sendingList != null) {
      sb.append(" sendingList [ ");
      for (ContactData data : sendingList) {
        sb.append(data.describe()).append(",");
      }
      sb.append(" ] ");
    }
    if (blockList != null) {
      sb.append(" blockList [ ");
      for (BlockData data : blockList) {
        sb.append(data.describe()).append(",");
      }
      sb.append(" ] ");
    }
    return sb.toString();
  }

  public ArrayList<BlockData> getBlockList() {
    return blockList;
  }

  public int getId() {
    return id;
  }

  public String getKeywords() {
    return keywords;
  }

  /**
   * Uses the same codes as setContactList; any other code, or a list never set, returns null.
   */
  public ArrayList<ContactData> getContactList(int status) {
    if (status == 1) {
      return emergencyList;
    } else if (status == 2) {
      return personalizedList;
    } else if (status == 3) {
      return sendingList;
    }
    return null;
  }

  public Message getMessage() {
    return message;
  }

  public int getMsgId() {
    return msgId;
  }

  public String getName() {
    return name;
  }

  public int getSubscriptionId() {
    return subscriptionId;
  }

  public int getType() {
    return type;
  }

  public boolean isRespondOnWhatsappGroup() {
    return respondOnWhatsappGroup;
  }

  public boolean isRespondOnFacebookGroup() {
    return respondOnFacebookGroup;
  }

  public boolean isRespondOnWhatsappBusinessGroup() {
    return respondOnWhatsappBusinessGroup;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isKeywordCanBePart() {
    return keywordCanBePart;
  }

  public boolean isRespondOnFacebook() {
    return respondOnFacebook;
  }

  public boolean isRespondOnGoogleVoice() {
    return respondOnGoogleVoice;
  }

  public boolean isRespondOnHangouts() {
    return respondOnHangouts;
  }

  public boolean isRespondOnInstagram() {
    return respondOnInstagram;
  }

  public boolean isRespondOnLinkedIn() {
    return respondOnLinkedIn;
  }

  public boolean isRespondOnSkype() {
    return respondOnSkype;
  }

  public boolean isRespondOnSms() {
    return respondOnSms;
  }

  public boolean isRespondOnTelegram() {
    return respondOnTelegram;
  }

  public boolean isRespondOnViber() {
    return respondOnViber;
  }

  public boolean isRespondOnWhatsapp() {
    return respondOnWhatsapp;
  }

  public boolean isRespondOnWhatsappBusiness() {
    return respondOnWhatsappBusiness;
  }

  /**
   * Returns only the name, so a Status that is turned into text shows just its name, and a null
   * name gives null.
   */
  @Override public String toString() {
    return name;
  }

  /** A status built in code is the user's own; the default ones are seeded by StatusTable. */
  public boolean isDefault() { return false; }
  /**
   * This method and the ones below repeat the getters above under other names; getMessageId
   * returns the same msgId as getMsgId, and isRespondToSms the same flag as isRespondOnSms.
   */
  public int getMessageId() { return msgId; }
  public boolean isKeywordPartOfSentence() { return keywordCanBePart; }
  public boolean isRespondToSms() { return respondOnSms; }
  public boolean isRespondToWhatsapp() { return respondOnWhatsapp; }
  public boolean isRespondToWhatsappBusiness() { return respondOnWhatsappBusiness; }
  public boolean isRespondToFacebook() { return respondOnFacebook; }
  public boolean isRespondToGoogleVoice() { return respondOnGoogleVoice; }
  public boolean isRespondToHangouts() { return respondOnHangouts; }
  public boolean isRespondToInstagram() { return respondOnInstagram; }
  public boolean isRespondToTelegram() { return respondOnTelegram; }
  public boolean isRespondToLinkedIn() { return respondOnLinkedIn; }
  public boolean isRespondToViber() { return respondOnViber; }
  public boolean isRespondToSkype() { return respondOnSkype; }

}
