/*
 * Process-wide mutable static defaults: version string, server endpoint, product code, device type
 * id, raw resource path, custom host and log level.
 */
package com.brasatix.device;

public class AppConfig {
	public static String version = "18.15.0 r124";
	public static String serverUrl = "https://server.example/bridge/DeviceBridgeServlet";
	public static String productCode = "tt2";
	public static int deviceTypeId = 64;
	public static String rawResourcePath = "/res/raw/";
	public static String customHost = "";
	public static int logLevel = -1;
}
