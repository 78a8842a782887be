package com.telnonex.activeband;

/** 
 * Build version information.
 */
public class Version  
{
	public static final String PROJECT_NAME = "MotionX Active Engine Library";
	public static final String VERSION_NAME	= "5.1.128";
	public static final String VERSION_CODE = "1";
	public static final String SVN_REVISION = "122912:123004";
	public static final String BUILD_TIME	= "Thu Aug  4 11:02:01 2016";
	public static final String BUILD_TYPE	= "RELEASE";
	public static final String MANIFEST_PROJECT = "com.telnonex.activeband";
	
	public static void main(String[] args)
	{
		System.out.println(Version.PROJECT_NAME);
		System.out.println("Version: " + Version.getVersionString());
		System.out.println("Copyright 2014");
		System.out.println(Version.fullString());
	}
	
	/**
	 * Returns only VERSION_NAME, without the version code or build details.
	 */
	public static String getVersionString()
	{
		return VERSION_NAME;
	}

	/**
	 * Joins every constant into one "label:\tvalue" line each, each ending in a newline, so the
	 * result ends with a trailing newline.
	 */
	public static String fullString()
	{
		return 
			"Project name:\t" + PROJECT_NAME + "\n"+
			"Manifest project:\t" + MANIFEST_PROJECT + "\n" + 
			"Version name:\t" + VERSION_NAME + "\n" + 
			"Version code:\t" + VERSION_CODE + "\n" + 
			"SVN Revision:\t" + SVN_REVISION + "\n" + 
			"Build time:\t" + BUILD_TIME + "\n" + 
			"Build type:\t" + BUILD_TYPE + "\n";
	}
}
