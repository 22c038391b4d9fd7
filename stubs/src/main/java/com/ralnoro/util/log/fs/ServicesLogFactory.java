/* Stand-in for the vendor platform's logging-service logger factory (see README, "Stand-ins"). */
package com.ralnoro.util.log.fs;

import com.ralnoro.util.log.LoggerFactoryInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Loggers of the platform logging service: Log4J loggers under "services." plus the name. */
public class ServicesLogFactory implements LoggerFactoryInterface {
	public Logger getLogger(String name) {
		return LogManager.getLogger("services." + name);
	}
}
