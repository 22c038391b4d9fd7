package com.ralnoro.analytics.mfg.warranty.app;

/**
 * This is the Warranty Analysis app version class for the jar.
 */
public class Version 
{

	/**
	 * These fields are not final, so code in this package can change what the getters and main
	 * report.
	 */
	static String version = "4.3.0.0";

	static String buildDate = "20120702.2140";

	/**
	 * Ignores its arguments and writes four lines to standard output.
	 */
	public static void main(String[] args) 
	{
		System.out.println("Copyright (c) 2012, Acme Analytics Corp., Anytown, 00000-0000 USA.  All Rights Reserved.");
		System.out.println("Acme Warranty Analysis app Jar");
		System.out.println("   Version:    " + version);
		System.out.println("   Build Date: " + buildDate);
	}

	public static String getVersion() 
	{
		return version;
	}

	public static String getBuildDate() 
	{
		return buildDate;
	}
}
