/* Stand-in for the vendor platform's state of one prompt XML read (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist;

import com.ralnoro.util.log.LoggerFactoryInterface;

/** The objects read so far by persistence id, and the host hook of one read. */
public interface PromptsReadingContext {
	IntegratedReadingContext getIntegratedReadingContext();

	LoggerFactoryInterface getLoggerFactory();

	void registerObject(String persistenceID, Object obj);

	Object getObject(String persistenceID);
}
