/* Stand-in for the vendor platform's factory of prompt XML reading and writing contexts (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist.impl;

import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.log4j.Log4JFactory;
import com.ralnoro.util.xmlpersist.IntegratedReadingContext;
import com.ralnoro.util.xmlpersist.IntegratedWritingContext;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Creates the contexts of prompt XML reads and writes. */
public final class PersistenceFactory {
	private PersistenceFactory() {
	}

	/** A writing context for writing root (which may be null) with the given logger factory. */
	public static PromptsWritingContext newWritingContext(AbstractPersistence root, LoggerFactoryInterface logger) {
		return new Writing(logger, null);
	}

	/** A writing context whose host objects are named by the given hook. */
	public static PromptsWritingContext newWritingContext(Object root, LoggerFactoryInterface logger,
			IntegratedWritingContext integrated) {
		return new Writing(logger, integrated);
	}

	public static PromptsReadingContext newReadingContext(LoggerFactoryInterface logger) {
		return new Reading(logger, null);
	}

	/** A reading context whose host objects are resolved by the given hook. */
	public static PromptsReadingContext newReadingContext(LoggerFactoryInterface logger, IntegratedReadingContext integrated) {
		return new Reading(logger, integrated);
	}

	private static LoggerFactoryInterface orDefault(LoggerFactoryInterface l) {
		return l != null ? l : new Log4JFactory();
	}

	private static final class Writing implements PromptsWritingContext {
		private final LoggerFactoryInterface _logger;
		private final IntegratedWritingContext _integrated;
		private final Map<Object, String> _ids = new IdentityHashMap<Object, String>();
		private final Set<Object> _written = java.util.Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		private Map _options = new HashMap();

		Writing(LoggerFactoryInterface logger, IntegratedWritingContext integrated) {
			_logger = orDefault(logger);
			_integrated = integrated;
		}

		public void setOptionsMap(Map options) {
			_options = options == null ? new HashMap() : options;
		}

		public Map getOptionsMap() {
			return _options;
		}

		public IntegratedWritingContext getIntegratedWritingContext() {
			return _integrated;
		}

		public LoggerFactoryInterface getLoggerFactory() {
			return _logger;
		}

		public String getPersistenceID(Object obj) {
			return _ids.computeIfAbsent(obj, o -> "p" + (_ids.size() + 1));
		}

		public boolean markWritten(Object obj) {
			return _written.add(obj);
		}
	}

	private static final class Reading implements PromptsReadingContext {
		private final LoggerFactoryInterface _logger;
		private final IntegratedReadingContext _integrated;
		private final Map<String, Object> _objects = new HashMap<String, Object>();

		Reading(LoggerFactoryInterface logger, IntegratedReadingContext integrated) {
			_logger = orDefault(logger);
			_integrated = integrated;
		}

		public IntegratedReadingContext getIntegratedReadingContext() {
			return _integrated;
		}

		public LoggerFactoryInterface getLoggerFactory() {
			return _logger;
		}

		public void registerObject(String persistenceID, Object obj) {
			_objects.put(persistenceID, obj);
		}

		public Object getObject(String persistenceID) {
			return _objects.get(persistenceID);
		}
	}
}
