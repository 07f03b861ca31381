/*
 * Holds one record of a sending run: the profile and run it belongs to, the sent text and
 * recipient, contact display data, and a set of per-status counters. Each counter has an int
 * getter and a "Text" getter that returns its decimal string for display, for example 12 becomes
 * "12". There is no logic beyond storing values, and no field is checked or derived from another.
 */
package com.zalneren.callsautoresponder.data;

import android.graphics.Bitmap;

/**
 * Data transfer-object class for 'sent' items.
 * 
 */
public class SentData {

	private int id;
	private long profileId;
	private String profileName;
	private int runId;
	private int sentType;
	/**
	 * Stored as a long; the unit is set by whoever calls setStartSendingTime.
	 */
	private long startSendingTime;
    private long sendTime;
	private int sendingCount;
	private int sentCount;
	private int errorCount;
	private int cancelCount;
	private int status;
	private String sentText;
	private String phoneNumber;
	private String contactLookup;
	private String displayName;
	/**
	 * Held by reference; toString prints only the Bitmap object's default string, not its pixels.
	 */
	private Bitmap bitmap;
	/**
	 * Boxed and initialised to FALSE, so getSelected returns a non-null value until setSelected is
	 * called.
	 */
	private Boolean selected = Boolean.FALSE;

    /**
     * This counter and those after it are left out of toString.
     */
    private int queuedCount;

    private int skippedCount;

    private int failedCount;

    private int deliveredCount;

    private int attemptCount;

    private int limitCount;

    private int sendingOrder;

    private int priority;

    private int retryCount;

    private int draftCount;

    public int getAttemptCount() {
        return attemptCount;
    }

    public int getSendingOrder() {
        return sendingOrder;
    }

    /**
     * Turns the order into text with String.valueOf, so 3 becomes "3" and an unset order gives
     * "0".
     */
    public String getSendingOrderText() {
        return String.valueOf(sendingOrder);
    }

    public String getAttemptCountText() {
        return String.valueOf(attemptCount);
    }

    public int getPriority() {
        return priority;
    }

    public String getPriorityText() {
        return String.valueOf(priority);
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public void setSendingOrder(int sendingOrder) {
        this.sendingOrder = sendingOrder;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getDraftCount() {
        return draftCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getDraftCountText() {
        return String.valueOf(draftCount);
    }

    public void setDraftCount(int draftCount) {
        this.draftCount = draftCount;
    }

    public String getRetryCountText() {
        return String.valueOf(retryCount);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * No copy is made; the caller's Bitmap is shared with this object.
     */
    public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public void setContactLookup(String contactLookup) {
		this.contactLookup = contactLookup;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public void setQueuedCount(int queuedCount) {
        this.queuedCount = queuedCount;
    }

    public void setSkippedCount(int skippedCount) {
        this.skippedCount = skippedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDeliveredCount(int deliveredCount) {
        this.deliveredCount = deliveredCount;
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }

    /**
     * A null argument is stored as is, after which getSelected returns null.
     */
    public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public int getCancelCount() {
		return cancelCount;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * Same text conversion as the other counters, for example 0 cancellations gives "0".
	 */
	public String getCancelCountText() {
		return String.valueOf(cancelCount);
	}

	public void setRunId(int runId) {
		this.runId = runId;
	}

	public String getContactLookup() {
		return contactLookup;
	}

	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}

    public int getSentCount() {
    	return sentCount;
    }

    public String getSentCountText() {
    	return String.valueOf(sentCount);
    }
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setSentText(String sentText) {
		this.sentText = sentText;
	}

    public long getSendTime() {
        return sendTime;
    }

    public void setSentType(int sentType) {
		this.sentType = sentType;
	}

    public int getErrorCount() {
    	return errorCount;
    }

    public String getErrorCountText() {
    	return String.valueOf(errorCount);
    }
    
    public void setStartSendingTime(long startSendingTime) {
		this.startSendingTime = startSendingTime;
	}

    public int getQueuedCount() {
        return queuedCount;
    }

    public void setStatus(int status) {
		this.status = status;
	}

    public String getQueuedCountText()
    {
        return  String.valueOf(queuedCount);
    }
    
    public int getSentType() {
		return sentType;
	}

    public int getSkippedCount() {
        return skippedCount;
    }

    public String getSkippedCountText() {
        return String.valueOf(skippedCount);
    }

    public int getFailedCount() {
        return failedCount;
    }

    public String getFailedCountText() {
        return String.valueOf(failedCount);
    }

    public int getId() {
        return id;
    }

    public int getDeliveredCount() {
        return deliveredCount;
    }

    public String getDeliveredCountText() {
        return String.valueOf(deliveredCount);
    }

    public int getLimitCount() {
        return limitCount;
    }
    public String getLimitCountText() {
        return String.valueOf(limitCount);
    }
    
    public long getStartSendingTime() {
		return startSendingTime;
	}
    
    public Boolean getSelected() {
		return selected;
	}

    public int getSendingCount() {
    	return sendingCount;
    }
    public String getSendingCountText() {
    	return String.valueOf(sendingCount);
    }

	/**
	 * Lists the core fields in a fixed order on one line; sendTime, selected and every counter
	 * declared after bitmap are not included.
	 */
	@Override
	public String toString() {
		// Null strings such as an unset profileName print as the word "null" through string
		// concatenation.
		return "SentData : " + 
				"id=" + id + 
				" profileId=" + profileId + 
				" profileName=" + profileName +
				" runId=" + runId +
				" sentType=" + sentType +
				" startSendingTime=" + startSendingTime +
				" sendingCount=" + sendingCount +
				" sentCount=" + sentCount + 
				" errorCount=" + errorCount + 
				" cancelCount=" + cancelCount +
				" status=" + status + 
				" sentText=" + sentText +
				" phoneNumber=" + phoneNumber + 
				" contactLookup=" + contactLookup + 
				" displayName=" + displayName + 
				" bitmap=" + bitmap;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public long getProfileId() {
		return profileId;
	}
	public String getProfileName() {
		return profileName;
	}
	public int getRunId() {
		return runId;
	}
}
