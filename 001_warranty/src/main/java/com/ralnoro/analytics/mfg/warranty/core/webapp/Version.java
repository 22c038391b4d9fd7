/*
 * Holds the jar's version and build stamp as static strings. They are exposed through getters and
 * printed under a banner when the class is run as a program.
 */
package com.ralnoro.analytics.mfg.warranty.core.webapp;

public class Version {

	static String version = "4.3.0.0";

	static String buildDate = "20120702.2140";
	
	public static void main(String[] args) {
		System.out.println("Copyright (c) 2012, Acme Corp., Anytown, ST, 00000 USA.  All Rights Reserved.");
		System.out.println("Acme Warranty Analysis WebApp Jar");
		System.out.println("   Version:    " + version);
		System.out.println("   Build Date: " + buildDate);
	}
	
	public static String getVersion() { return version; }

	public static String getBuildDate() { return buildDate; }

}
