package com.ralnoro.analytics.mfg.warranty.core.ei;

/**
 * The action NewModelMetadataStpTask asks of the new model metadata stored process. The stored
 * process receives the toString() text (ADD, UPDATE or DELETE).
 */
public enum NewModelMetadataStpTaskOperation {
	/** A new model analysis was added. */
	ADD,
	/** A new model analysis was changed. */
	UPDATE,
	/** A new model analysis was deleted. */
	DELETE
}
