package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.Date;

/**
 * A note posted on an alert, with the status change it made and the status the alert ended in.
 */
public class EIAlertNote implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _id;
	private String _postedBy;
	private Date _postedDate;
	private String _note;
	private String _statusChange;
	private String _status;

	public EIAlertNote(ID id, String postedBy, Date postedDate, String note, String statusChange, String status) {
		_id = id;
		_postedBy = postedBy;
		_postedDate = postedDate;
		_note = note;
		_statusChange = statusChange;
		_status = status;
	}
}
