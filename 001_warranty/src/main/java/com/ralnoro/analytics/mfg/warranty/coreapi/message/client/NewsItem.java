/*
 * Holds one news message as a serializable value, the kind of element that
 * MessageManagerProxy.getNews returns. The constructor fixes every field, and only the id can
 * change later, through setId.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.message.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.io.Serializable;
import java.util.Date;

/**
 * A news message to the users: keyword (its title), text, importance, validity period and
 * creator.
 */
public class NewsItem implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _keyword;
	private String _text;
	/**
	 * Meant to be one of the MessageImportanceType constants LOW, NORMAL or HIGH, but the
	 * constructor stores whatever it is given, null included.
	 */
	private MessageImportanceType _importance;
	private Date _creationDate;
	private Date _expirationDate;
	private UserIdentity _creator;
	private ID _id;

	public NewsItem(String keyword, String text, MessageImportanceType importance, Date creationDate,
			Date expirationDate, UserIdentity creator, ID id) {
		_keyword = keyword;
		_text = text;
		_importance = importance;
		_creationDate = creationDate;
		_expirationDate = expirationDate;
		_creator = creator;
		_id = id;
	}

	public String getKeyword() {
		return _keyword;
	}

	public String getText() {
		return _text;
	}

	public MessageImportanceType getImportance() {
		return _importance;
	}

	/**
	 * Like the expiration date, this returns the stored Date object itself, so a caller who
	 * mutates it changes this item.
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

	public void setId(ID id) {
		_id = id;
	}

	/**
	 * Renders the item as its keyword alone, so a list of news items shows their titles; a null
	 * keyword gives null.
	 */
	public String toString() {
		return _keyword;
	}
}
