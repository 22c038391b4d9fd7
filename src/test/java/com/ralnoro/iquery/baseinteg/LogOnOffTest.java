package com.ralnoro.iquery.baseinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

	@Test
	void logOnFailures() throws Exception {
		Host.connect().destroySession();
		// a wrong password is refused by the sign-in; fewer than ten strings never try to connect
		assertNotNull(assertThrows(Exception.class, () -> new ProcInfoMaps(Host.connection("wrong"), false)).getMessage());
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new ProcInfoMaps(new String[9], false));
	}
}
