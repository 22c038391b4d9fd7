/* Stand-in for the vendor platform's Spring context-loader listener: Spring's own ContextLoaderListener (see README, "Stand-ins"). */
package com.ralnoro.svcs.springframework.servlet;

/**
 * Loads the web application's Spring context when the servlet context starts (from the
 * contextConfigLocation init parameter) and closes it when the servlet context stops.
 */
public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {
}
