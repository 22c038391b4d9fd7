/*
 * Checks that FetchUserIdForUserCommand, run through a QueueManager, finds a user id from a user's
 * name. The setup first creates an in-memory H2 database holding PARMSL.Userattributes with two
 * users. It then starts the queue on that same URL, with one Properties object passed to both
 * Configuration and the PropertyConfigProvider. The tests look up a plain name and a name with an
 * apostrophe. They also check that an unknown name fails with a QueuingException whose innermost
 * cause is an IllegalStateException.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.misc.PropertyConfigProvider;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;

/** Runs one of core's own commands through the QueueManager on H2. */
class FetchUserIdForUserCommandTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so the
	 * queue's connections see the schema created here.
	 */
	private static final String URL = "jdbc:h2:mem:queuetest;DB_CLOSE_DELAY=-1";
	private static QueueManager qm;
	/**
	 * Held open from setup to teardown so the database and its rows last for every test.
	 */
	private static Connection keep;

	@BeforeAll
	static void startQueue() throws Exception {
		keep = DriverManager.getConnection(URL, "sa", "");
		try (Statement st = keep.createStatement()) {
			st.execute("create schema PARMSL");
			st.execute("create table PARMSL.Userattributes (userId varchar(32), personOmrName varchar(64))");
			// The doubled quote is SQL's escape, so the stored name is o'neil, which the second
			// lookup in returnsTheUserIdOfTheNamedUser asks for.
			st.execute("insert into PARMSL.Userattributes values ('U0042', 'bob'), ('U0043', 'o''neil')");
		}
		Properties p = new Properties();
		p.setProperty("queue.log.location", "target/queuelogs");
		p.setProperty("queue.jdbc.url", URL);
		p.setProperty("queue.jdbc.driver", "org.h2.Driver");
		p.setProperty("queue.jdbc.user", "sa");
		Configuration.initializeConfigProperties(p);
		qm = new QueueManager();
		qm.setConfigProvider(new PropertyConfigProvider(p));
		qm.initializeQueuing();
	}

	@AfterAll
	static void stopQueue() throws Exception {
		qm.terminateQueuing();
		keep.close();
	}

	@Test
	void returnsTheUserIdOfTheNamedUser() throws Exception {
		assertEquals("U0042", new FetchUserIdForUserCommand("bob").execute());
		assertEquals("U0043", new FetchUserIdForUserCommand("o'neil").execute());
	}

	@Test
	void unknownUserFailsTheJob() {
		QueuingException e = assertThrows(QueuingException.class, () -> new FetchUserIdForUserCommand("nobody").execute());
		// Only the innermost cause is compared, so any number of wrapping exceptions between the
		// queue and the command is accepted.
		assertEquals(IllegalStateException.class, rootCause(e).getClass());
	}

	private static Throwable rootCause(Throwable t) {
		// The second test stops the walk at an exception that names itself as its own cause, which
		// would otherwise loop forever.
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}
}
