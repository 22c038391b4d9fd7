/*
 * Starts the web application's root context through WarrantyContextLoaderListener on a
 * MockServletContext, then checks what it publishes. A log4j appender on the
 * WarrantyApplicationInitializer logger records events into a shared list. Setup blocks until the
 * ready message or an ERROR event arrives, or until a timeout passes. The tests then read that
 * list, the static state of WarrantyApplicationInitializer and AppCon, and beans of the Spring
 * context. Three system properties are saved before start and restored after the listener is
 * destroyed, so later tests in the same JVM see their earlier values.
 */
package com.ralnoro.analytics.mfg.warranty.core.util.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockServletContext;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.core.RemoteWarrantyAnalysisApplicationImpl;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.ImplementationVersion;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;

/**
 * Starts the web application's root context as the container does (web.xml: the listener, the
 * context-params application-name and contextConfigLocation) and waits for
 * WarrantyApplicationInitializer.initializeInfrastructure() to say in the log that it is ready.
 */
class WarrantyContextLoaderListenerTest {

	/**
	 * Matched with endsWith, so any prefix the initializer puts before this text still counts.
	 */
	private static final String READY = "server is ready to accept requests !!!";
	/**
	 * Filled from the logging thread and read by the tests; every access synchronizes on this
	 * list, which is also the monitor for wait and notifyAll.
	 */
	private static final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
	private static final AppenderSkeleton capture = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			synchronized (events) {
				events.add(event);
				// Wakes waitForTheEndOfInitialization at once instead of at its next 500 ms
				// timeout.
				events.notifyAll();
			}
		}
		public void close() {
		}
		public boolean requiresLayout() {
			return false;
		}
	};
	/** System properties the context sets (stand-ins' metadata seed and compute database), restored afterwards. */
	private static final String[] SET_BY_THE_CONTEXT = { "com.ralnoro.metadata.seed", "com.ralnoro.iom.compute.url", "warranty.home" };
	/**
	 * Index i holds the value of SET_BY_THE_CONTEXT[i] before the run, or null if it was unset.
	 */
	private static final String[] before = new String[SET_BY_THE_CONTEXT.length];
	private static MockServletContext servletContext;
	private static WarrantyContextLoaderListener listener;

	@BeforeAll
	static void startApplication() throws Exception {
		for (int i = 0; i < SET_BY_THE_CONTEXT.length; i++) {
			before[i] = System.getProperty(SET_BY_THE_CONTEXT[i]);
		}
		// a home of this run's own: no job logs or cache of an earlier or concurrent run
		System.setProperty("warranty.home",
				Files.createTempDirectory(Files.createDirectories(Path.of("target")), "warranty-test").toAbsolutePath().toString());
		// Attached before the listener starts, so no message of the initialization is missed.
		Logger.getLogger(WarrantyApplicationInitializer.class.getName()).addAppender(capture);
		servletContext = new MockServletContext();
		servletContext.addInitParameter("application-name", "Warranty");
		servletContext.addInitParameter("contextConfigLocation",
				"classpath:com/ralnoro/analytics/mfg/warranty/core/util/spring/warranty-context.xml");
		listener = new WarrantyContextLoaderListener();
		listener.contextInitialized(new ServletContextEvent(servletContext));
		// Waits at most two minutes; on timeout setup still returns, and
		// initializeInfrastructureCompletesAndSaysSo then fails on ended().
		waitForTheEndOfInitialization(120000L);
	}

	@AfterAll
	static void stopApplication() {
		listener.contextDestroyed(new ServletContextEvent(servletContext));
		Logger.getLogger(WarrantyApplicationInitializer.class.getName()).removeAppender(capture);
		for (int i = 0; i < SET_BY_THE_CONTEXT.length; i++) {
			// A property absent before the run is removed rather than set to null, which
			// System.setProperty would reject.
			if (before[i] == null) {
				System.clearProperty(SET_BY_THE_CONTEXT[i]);
			} else {
				System.setProperty(SET_BY_THE_CONTEXT[i], before[i]);
			}
		}
	}

	private static void waitForTheEndOfInitialization(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (events) {
			// The deadline is re-checked after each wait, since wait can return early on a notify
			// or spuriously. For example, with millis 120000 and no event, the loop wakes about
			// 240 times at 500 ms each before giving up.
			while (!ended() && System.currentTimeMillis() < end) {
				events.wait(500L);
			}
		}
	}

	private static boolean ended() {
		for (LoggingEvent e : events) {
			// An ERROR event also counts as the end, so a failed start stops the wait early
			// instead of running out the two minutes.
			if (e.getRenderedMessage().endsWith(READY) || e.getLevel().isGreaterOrEqual(org.apache.log4j.Level.ERROR)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void initializeInfrastructureCompletesAndSaysSo() {
		// Holds the monitor because the appender may still be adding events from another thread
		// while the list is iterated.
		synchronized (events) {
			for (LoggingEvent e : events) {
				assertFalse(e.getLevel().isGreaterOrEqual(org.apache.log4j.Level.ERROR),
						"initialization failed: " + e.getRenderedMessage()
								+ (e.getThrowableInformation() == null ? "" : " " + e.getThrowableInformation().getThrowable()));
			}
			// Checked after the loop has shown no ERROR event, so a true result here means the
			// ready message itself was logged.
			assertTrue(ended(), "no \"" + READY + "\" in the log");
		}
		assertTrue(WarrantyApplicationInitializer.isMirrorInitialized());
		assertNotNull(WarrantyAnalysisApplication.getInstance(), "system instance of the application");
	}

	@Test
	void theListenerPublishesTheSpringContext() {
		ApplicationContext context = AppCon.getApplicationContext();
		assertNotNull(context);
		// The bean named warrantyInit and the only bean of that type must be one instance.
		assertSame(context.getBean("warrantyInit"), context.getBean(WarrantyApplicationInitializer.class));
		// The listener must publish through AppCon the same QueueManager bean that the context
		// holds.
		assertSame(context.getBean("QueueManager"), AppCon.getQueueManager());
	}

	@Test
	void theApplicationServiceAnswersTheVersionCheckAndTheLocales() throws Exception {
		RemoteWarrantyAnalysisApplicationImpl service =
				AppCon.getApplicationContext().getBean(RemoteWarrantyAnalysisApplicationImpl.class);
		// classes not loaded from a versioned JAR: the version of the package, "unknown"
		assertEquals(ImplementationVersion.getImplementationVersion(), service.getMidTierImplementationVersion());
		LocaleList locales = service.getSASApprovedLocales();
		assertNotNull(locales, "approved locales");
		assertTrue(locales.size() > 0);
		// Same instance, not only equal content: the service returns the initializer's static
		// list.
		assertSame(WarrantyApplicationInitializer.getSASApprovedLocales(), locales);
		assertNotNull(locales.getDescriptor(Locale.US), "en_US among " + locales.getLocales());
	}
}
