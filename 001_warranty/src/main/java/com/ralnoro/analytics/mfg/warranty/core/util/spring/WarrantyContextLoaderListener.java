/*
 * Ties the "warrantyInit" initializer bean to the servlet lifecycle. After the Spring context
 * starts, the bean's infrastructure setup runs on a background thread; on shutdown the bean is
 * destroyed before the context is torn down.
 */
package com.ralnoro.analytics.mfg.warranty.core.util.spring;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer;
import com.ralnoro.svcs.springframework.servlet.ContextLoaderListener;

import javax.servlet.ServletContextEvent;

public class WarrantyContextLoaderListener extends ContextLoaderListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		super.contextInitialized(event);
		// The setup runs on its own thread, so contextInitialized returns without waiting for it.
		// The bean lookup works here only because super.contextInitialized has already built the
		// context.
		Thread initializer = new Thread( new Runnable() {
			public void run() {
				WarrantyApplicationInitializer wai = (WarrantyApplicationInitializer)AppCon.getApplicationContext().getBean("warrantyInit");
				wai.initializeInfrastructure();
			}
		});
		initializer.start();
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// The bean is destroyed before super.contextDestroyed, while the application context can
		// still resolve "warrantyInit".
		WarrantyApplicationInitializer wai = (WarrantyApplicationInitializer)AppCon.getApplicationContext().getBean("warrantyInit");
		wai.destroy();
		super.contextDestroyed(event);
	}

}
