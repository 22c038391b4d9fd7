/* Stand-in for the vendor platform's state of one prompt XML write (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist;

import com.ralnoro.util.log.LoggerFactoryInterface;

import java.util.Map;

/** Persistence ids of the objects written so far, the options and the host hook of one write. */
public interface PromptsWritingContext {
	void setOptionsMap(Map options);

	Map getOptionsMap();

	IntegratedWritingContext getIntegratedWritingContext();

	LoggerFactoryInterface getLoggerFactory();

	/** The persistence id of obj, assigned on first request. */
	String getPersistenceID(Object obj);

	/** Records that obj has been written in full; false if it had been already. */
	boolean markWritten(Object obj);
}
