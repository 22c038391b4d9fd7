package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.warranty.core.dview.FetchTimingsForJDBCThroughputCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

import org.apache.log4j.Logger;

/**
 * Runs the JDBC throughput command once against one server type on its own thread, and records
 * how long it took. CacheUnitTestDataRetriever starts several of them and polls isFinished.
 */
public class TimingsRunner implements Runnable {
	private static final Logger _logger = Logger.getLogger(TimingsRunner.class.getName());

	private final SessionInfo _si;
	private final int _serverType;
	private volatile boolean _finished = false;
	private volatile long _cumulativeSeconds = 0;

	public TimingsRunner(SessionInfo si, int serverType) {
		_si = si;
		_serverType = serverType;
	}

	/**
	 * Runs the command; a failure is logged and still ends the run, so callers never wait forever.
	 */
	public void run() {
		long start = System.currentTimeMillis();
		try {
			new FetchTimingsForJDBCThroughputCommand(_si, _serverType).execute();
		} catch (Exception e) {
			_logger.error("JDBC throughput timing run failed for server type " + _serverType, e);
		} finally {
			_cumulativeSeconds = (System.currentTimeMillis() - start) / 1000L;
			_finished = true;
		}
	}

	public boolean isFinished() {
		return _finished;
	}

	/**
	 * @return the whole seconds the run took; 0 until it has finished
	 */
	public long getCumulativeSeconds() {
		return _cumulativeSeconds;
	}
}
