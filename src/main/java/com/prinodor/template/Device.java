package com.prinodor.template;

/**
 * Facts about this device and build, filled once by BaseUtils.initDeviceInfo.
 */
public class Device {
	/** screen width in px */
	public static int width;
	public static String packageName;
	/** app version name */
	public static String ver;
	public static String model;
}
