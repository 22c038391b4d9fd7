/*
 * Holds one user's subscription to a run group's alerts as a serializable bean: the subscription's
 * own id, modification date and active and email flags, next to the run group's id, name,
 * description, alert category and data selection id. Each getter returns the field exactly as last
 * set, with no validation or defaulting, except the accessible flag, which starts true.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's subscription to the alerts of a run group (alert organizer).
 */
public class EIAlertSubscription implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _subscriptionId;
	private ID _runGroupId;
	private String _runGroupName;
	private String _runGroupDescription;
	/**
	 * The run group's emerging issues category as one of the EIType constants, for example
	 * EIType.THRESHOLD; null until set.
	 */
	private EIType _runGroupAlertCategory;
	private ID _runGroupDataSelectionId;
	/**
	 * The setter stores the Date reference it is given, so a caller that later changes that Date
	 * also changes what this subscription returns.
	 */
	private Date _subscriptionModDate;
	/**
	 * Both flags default to false, so a newly built subscription reads as inactive and without
	 * email notification until the setters are called.
	 */
	private boolean _subscriptionActive;
	private boolean _subscriptionEmailNotification;
	/** True unless an access check found otherwise. */
	private boolean _accessible = true;

	public ID getSubscriptionId() {
		return _subscriptionId;
	}

	public void setSubscriptionId(ID subscriptionId) {
		_subscriptionId = subscriptionId;
	}

	public ID getRunGroupId() {
		return _runGroupId;
	}

	public void setRunGroupId(ID runGroupId) {
		_runGroupId = runGroupId;
	}

	public String getRunGroupName() {
		return _runGroupName;
	}

	public void setRunGroupName(String runGroupName) {
		_runGroupName = runGroupName;
	}

	public String getRunGroupDescription() {
		return _runGroupDescription;
	}

	public void setRunGroupDescription(String runGroupDescription) {
		_runGroupDescription = runGroupDescription;
	}

	public EIType getRunGroupAlertCategory() {
		return _runGroupAlertCategory;
	}

	public void setRunGroupAlertCategory(EIType runGroupAlertCategory) {
		_runGroupAlertCategory = runGroupAlertCategory;
	}

	public ID getRunGroupDataSelectionId() {
		return _runGroupDataSelectionId;
	}

	public void setRunGroupDataSelectionId(ID runGroupDataSelectionId) {
		_runGroupDataSelectionId = runGroupDataSelectionId;
	}

	public Date getSubscriptionModDate() {
		return _subscriptionModDate;
	}

	public void setSubscriptionModDate(Date subscriptionModDate) {
		_subscriptionModDate = subscriptionModDate;
	}

	public boolean isSubscriptionActive() {
		return _subscriptionActive;
	}

	public void setSubscriptionActive(boolean subscriptionActive) {
		_subscriptionActive = subscriptionActive;
	}

	public boolean isSubscriptionEmailNotification() {
		return _subscriptionEmailNotification;
	}

	public void setSubscriptionEmailNotification(boolean subscriptionEmailNotification) {
		_subscriptionEmailNotification = subscriptionEmailNotification;
	}

	public boolean isAccessible() {
		return _accessible;
	}

	/**
	 * Lets an access check clear the flag, which otherwise stays true from construction.
	 */
	public void setAccessible(boolean accessible) {
		_accessible = accessible;
	}
}
