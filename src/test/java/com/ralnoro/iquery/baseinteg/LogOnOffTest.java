package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Log on with the ten connection strings, log off with destroySession. */
class LogOnOffTest {

	@Test
	void logOnAndOff() throws Exception {
		ProcInfoMaps proc = Host.connect();
		assertEquals("localhost", proc.getConnectionServerName());
		assertEquals("demo", proc.getSessionContext().getUserContext().getResolvedUserId());
		proc.destroySession();
		assertNull(proc.getSessionContext());
	}
}
