/* Stand-in for the vendor platform's Log4J logger factory (see README, "Stand-ins"). */
package com.ralnoro.util.log.log4j;

import com.ralnoro.util.log.LoggerFactoryInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Loggers from Log4J under the given names. */
public class Log4JFactory implements LoggerFactoryInterface {
	public Logger getLogger(String name) {
		return LogManager.getLogger(name);
	}
}
