/*
 * Holds a status definition: its id and name, the offer text, the subscribe and unsubscribe
 * keyword strings, and the reply text. toString returns only the name, while describe lists every
 * field for logging.
 */
package com.zalneren.callsautoresponder.data;

public class Status2 {
	
	private int id;
	private String subscribeKeywords, unsubscribeKeywords, subscribeOffer;
	private String name;
	private String subscribeReplay;

	public String describe()
	{
		// Null fields appear as "null" in the joined text; the keyword strings are printed whole,
		// not split.
		return "Status _id :"+id+ " name:"+name+" subscribe_offer="+subscribeOffer+" subscribe_keywords="+ subscribeKeywords+" unsubscribe_keywords="+unsubscribeKeywords
				+ " subscribe_replay="+ subscribeReplay;
	}

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getSubscribeKeywords() {
		return subscribeKeywords;
	}
	public String getSubscribeOffer() {
		return subscribeOffer;
	}
	public String getSubscribeReplay() {
		return subscribeReplay;
	}
	public String getUnsubscribeKeywords() {
		return unsubscribeKeywords;
	}

	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSubscribeKeywords(String subscribeKeywords) {
		this.subscribeKeywords = subscribeKeywords;
	}
	public void setSubscribeOffer(String subscribeOffer) {
		this.subscribeOffer = subscribeOffer;
	}
	public void setSubscribeReplay(String subscribeReplay) {
		this.subscribeReplay = subscribeReplay;
	}
	public void setUnsubscribeKeywords(String unsubscribeKeywords) {
		this.unsubscribeKeywords = unsubscribeKeywords;
	}

	/**
	 * Returns only the name, so any view that renders this object through toString shows just the
	 * name, or "null" when it is unset.
	 */
	@Override
	public String toString() {
		return name;
	}
}
