package com.ralnoro.analytics.mfg.queue.storedproc;

import java.io.Serializable;

/**
 * One output a stored process returned.
 */
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;
}
