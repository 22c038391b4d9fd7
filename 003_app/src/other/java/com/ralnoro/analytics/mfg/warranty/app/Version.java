/*
 * Holds the jar's version and build-date strings; main prints them under a banner and the two
 * static getters return the same fields.
 */
package com.ralnoro.analytics.mfg.warranty.app;

public class Version {
	static String version = "4.3.0.0";
	/**
	 * Kept as a plain string; nothing here parses it as a date.
	 */
	static String buildDate = "20140520.1637";

	public static void main(String[] args) {
		System.out.println("Copyright (c) 2014, Example Corp., Springfield, 00000 USA.  All Rights Reserved.");
		System.out.println("Example Warranty Analysis app Jar");
		System.out.println("   Version:    " + version);
		System.out.println("   Build Date: " + buildDate);
	}
	
	public static String getVersion(){
		return version;
	}
	
	public static String getBuildDate(){
		return buildDate;
	}
}
