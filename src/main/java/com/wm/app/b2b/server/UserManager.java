/*
 * Loads user passwords and group sets from a properties file into two static maps and checks
 * logins against them. Each load clears both maps first, so a missing file leaves no users. All
 * four methods lock on the class, so a lookup never sees a half-loaded map.
 */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The users of config/users.cnf: "&lt;name&gt;.password=&lt;plain&gt;" and
 * "&lt;name&gt;.groups=Administrators,...".
 */
public class UserManager {
	private static final Map<String, String> passwords = new HashMap<>();
	/**
	 * A name resolves in getUser only if it has an entry here.
	 */
	private static final Map<String, Set<String>> groups = new HashMap<>();

	static synchronized void load(File usersFile) throws IOException {
		passwords.clear();
		groups.clear();
		if (!usersFile.exists()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(usersFile)) {
			p.load(in);
		}
		for (String key : p.stringPropertyNames()) {
			// Splits at the last dot, so "a.b.password" gives user "a.b"; a key with no dot or a
			// leading dot is skipped.
			int dot = key.lastIndexOf('.');
			if (dot <= 0) {
				continue;
			}
			String user = key.substring(0, dot);
			String value = p.getProperty(key).trim();
			if (key.endsWith(".password")) {
				passwords.put(user, value);
				// computeIfAbsent keeps a group set already read from a .groups key, since
				// property order is not fixed.
				groups.computeIfAbsent(user, u -> new LinkedHashSet<>());
			} else if (key.endsWith(".groups")) {
				Set<String> set = new LinkedHashSet<>();
				for (String g : value.split(",")) {
					// Blank entries such as the middle of "A,,B" are dropped; duplicates collapse,
					// first order kept.
					if (g.trim().length() > 0) {
						set.add(g.trim());
					}
				}
				groups.put(user, set);
			}
		}
	}

	static synchronized Set<String> getGroups(String name) {
		return groups.get(name);
	}

	/** @return the user, or null when users.cnf has no such user */
	public static synchronized User getUser(String name) {
		Set<String> g = groups.get(name);
		return g == null ? null : new User(name, g);
	}

	/** @return the user when the password is right, otherwise null */
	static synchronized User authenticate(String name, String password) {
		String expected = passwords.get(name);
		// MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference.
		if (expected == null || password == null || !MessageDigest.isEqual(
				expected.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
			return null;
		}
		return getUser(name);
	}
}
