package com.wm.app.b2b.server;

import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

import java.io.IOException;

/**
 * Stores the passwords the server uses to reach other systems, by handle, in the outbound
 * password store of the server home (never in package files).
 */
public class OutboundPasswordManager {

	public static boolean handleInUse(String handle) throws IOException {
		return OutboundPasswordStore.getSCPasswordManager().exists(handle);
	}

	public static void storePassword(String handle, WmSecureString password) throws IOException {
		OutboundPasswordStore.getSCPasswordManager().storePassword(handle,
				new com.webmethods.sc.WmSecureString(password.toString()));
	}

	/** @return the password, or null when the handle has none */
	public static WmSecureString retrievePassword(String handle) {
		com.webmethods.sc.WmSecureString pw = OutboundPasswordStore.getSCPasswordManager().retrievePassword(handle);
		return pw == null ? null : new WmSecureString(pw.toString());
	}

	public static void removePassword(String handle) throws IOException {
		OutboundPasswordStore.getSCPasswordManager().removePassword(handle);
	}
}
