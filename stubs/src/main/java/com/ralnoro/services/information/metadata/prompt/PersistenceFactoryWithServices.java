/* Stand-in for the vendor platform's prompt persistence factory bound to the platform services (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.IntegratedReadingContext;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;

import org.apache.logging.log4j.LogManager;

public final class PersistenceFactoryWithServices {
	private PersistenceFactoryWithServices() {
	}

	/** Loggers for the prompt persistence of the session (Log4j 2 loggers). */
	public static LoggerFactoryInterface newLoggerFactory(SessionContextInterface session) {
		return LogManager::getLogger;
	}

	/** A context for reading prompts as the user, with the host model's hook. */
	public static PromptsReadingContext newReadingContext(UserContextInterface user, IntegratedReadingContext integrated) {
		return PersistenceFactory.newReadingContext(newLoggerFactory(null), integrated);
	}
}
