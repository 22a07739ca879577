// Stand-in for the installer's platform utilities.
package com.wm.distman.install;

import java.util.Map;

/**
 * Stand-in for the installer's platform utilities, written from its callers (AbstractISMigrator):
 * the installer's platform codes, whether they are Unix or Windows, and their descriptions.
 */
public class DistManUtils {
	private static final Map<String, String> UNIX = Map.of(
			"LNXAMD64", "Linux x86-64",
			"LNXS390X", "Linux on IBM Z",
			"LNXPPC64", "Linux on POWER",
			"AIXPPC64", "AIX on POWER",
			"SOLSPARC64", "Solaris SPARC",
			"OSXAMD64", "macOS x86-64");
	private static final Map<String, String> WINDOWS = Map.of(
			"W32", "Windows 32-bit",
			"WNT", "Windows NT 32-bit");
	private static final Map<String, String> WINDOWS64 = Map.of(
			"WNTAMD64", "Windows x86-64");

	public static boolean isUNIX(String platform) {
		return UNIX.containsKey(platform);
	}

	public static boolean isWindows(String platform) {
		return WINDOWS.containsKey(platform);
	}

	public static boolean isWindows64(String platform) {
		return WINDOWS64.containsKey(platform);
	}

	public static String getPlatformDescription(String platform) {
		String d = UNIX.containsKey(platform) ? UNIX.get(platform)
				: WINDOWS.containsKey(platform) ? WINDOWS.get(platform) : WINDOWS64.get(platform);
		return d != null ? d : "unknown platform " + platform;
	}
}
