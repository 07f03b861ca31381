package com.zalneren.callsautoresponder.data;

import android.text.TextUtils;

import java.io.Serializable;

/** One row of block_lists: a blocked phone (type 1) or a range of phones (type 2). */
public class BlockData extends AbstractGroupData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String phone;
	private String startRange;
	private String endRange;

	public BlockData() {
	}

	/** The table keeps no type: a row with a phone is a phone, else a range. */
	public int getType() { return TextUtils.isEmpty(phone) ? 2 : 1; }
	/**
	 * Same as getType(): derived from the phone, not stored.
	 */
	public int getBlockType() { return getType(); }
	public String getPhone() { return phone; }
	public String getPhoneNumber() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getStartRange() { return startRange; }
	public String getRangeStart() { return startRange; }
	public void setStartRange(String startRange) { this.startRange = startRange; }
	public String getEndRange() { return endRange; }
	public String getRangeEnd() { return endRange; }
	public void setEndRange(String endRange) { this.endRange = endRange; }

	public String describe() {
		// The id field is inherited from AbstractGroupData.
		return "BlockData id=" + id + " phone=" + phone + " range=" + startRange + "-" + endRange;
	}

	@Override
	public String toString() {
		// A range shows as "start - end", e.g. "100 - 199". A range row with unset ends prints
		// "null - null".
		return getType() == 1 ? phone : startRange + " - " + endRange;
	}
}
