/*
 * Lazily creates one PasswordManager for config/passwords.cnf under watt.server.home, or under the
 * current directory when that is unset, and hands every caller that same instance.
 */
package com.wm.security;

import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.util.Config;

import java.io.File;

/**
 * Holds the server's store of outbound passwords: &lt;home&gt;/config/passwords.cnf.
 */
public class OutboundPasswordStore {

	private static PasswordManager _manager;

	public static synchronized PasswordManager getSCPasswordManager() {
		// Synchronized, so two first callers cannot create two managers.
		if (_manager == null) {
			_manager = new PasswordManager(new File(Config.getProperty(".", "watt.server.home"), "config/passwords.cnf"));
		}
		return _manager;
	}
}
