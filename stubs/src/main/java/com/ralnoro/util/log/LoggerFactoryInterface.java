/* Stand-in for the vendor platform's logger factory contract used by the prompt persistence (see README, "Stand-ins"). */
package com.ralnoro.util.log;

import org.apache.logging.log4j.Logger;

/** Hands out named loggers. */
public interface LoggerFactoryInterface {
	Logger getLogger(String name);
}
