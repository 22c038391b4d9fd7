/*
 * Holds one published link as a serializable value, the kind of element that
 * MessageManagerProxy.getLinks returns. The constructor sets every field, and the getters read
 * them back. The id is the only field that can change afterwards, through setId.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.message.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.io.Serializable;
import java.util.Date;

/**
 * A link published to the users: text, title, URL, validity period and creator.
 */
public class LinkItem implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _text;
	private String _title;
	private String _link;
	private Date _creationDate;
	private Date _expirationDate;
	private UserIdentity _creator;
	private ID _id;

	/**
	 * Stores the arguments as given, with no checks and no copies, so nulls and the caller's Date
	 * objects pass straight through.
	 */
	public LinkItem(String text, String title, String link, Date creationDate, Date expirationDate,
			UserIdentity creator, ID id) {
		_text = text;
		_title = title;
		_link = link;
		_creationDate = creationDate;
		_expirationDate = expirationDate;
		_creator = creator;
		_id = id;
	}

	public String getText() {
		return _text;
	}

	public String getTitle() {
		return _title;
	}

	public String getLink() {
		return _link;
	}

	/**
	 * Returns the stored Date itself, so any change the caller makes to it also shows in this
	 * item.
	 */
	public Date getCreationDate() {
		return _creationDate;
	}

	public Date getExpirationDate() {
		return _expirationDate;
	}

	public UserIdentity getCreator() {
		return _creator;
	}

	public ID getId() {
		return _id;
	}

	/**
	 * Accepts null as well as a new id, and touches no other field.
	 */
	public void setId(ID id) {
		_id = id;
	}
}
