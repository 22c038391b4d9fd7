package com.ralnoro.analytics.mfg.queue.jct;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the registered housekeeping units: on each tick of the queue's timer, every unit whose
 * run interval has passed since its last run does its work.
 */
public class QueueGeneralHousekeepingManager {

	private static Logger _logger = Logger.getLogger(QueueGeneralHousekeepingManager.class.getName());

	private static volatile boolean _allowSystemBackgroundProcessing = true;

	private final List<HousekeepingWorkUnitInterface> _units = new ArrayList<HousekeepingWorkUnitInterface>();

	/**
	 * Turns the housekeeping of every queue manager of the server on or off.
	 */
	public static void setAllowSystemBackgroundProcessing(boolean allow) {
		_allowSystemBackgroundProcessing = allow;
	}

	public synchronized void registerWorkUnit(HousekeepingWorkUnitInterface unit) {
		_units.add(unit);
	}

	/**
	 * Runs each unit that is due; a unit that fails is logged and tried again on a later tick.
	 */
	public void runDueWorkUnits() {
		if (!_allowSystemBackgroundProcessing) {
			return;
		}
		List<HousekeepingWorkUnitInterface> units;
		synchronized (this) {
			units = new ArrayList<HousekeepingWorkUnitInterface>(_units);
		}
		long now = System.currentTimeMillis();
		for (HousekeepingWorkUnitInterface unit : units) {
			long interval = unit.getRunInterval();
			if (interval > 0 && now - unit.getLastRun() >= interval) {
				try {
					unit.doWork();
				} catch (Exception e) {
					_logger.error("Housekeeping work unit " + unit.getClass().getName() + " failed", e);
				}
			}
		}
	}
}
