package com.wm.app.b2b.server;

import java.util.Collections;
import java.util.Set;

/**
 * A user of the server with the groups it belongs to (config/users.cnf).
 */
public class User {
	private final String name;
	private final Set<String> groups;

	/** A user by name, with the groups that users.cnf gives it (none if it is not there). */
	public User(String name) {
		this(name, UserManager.getGroups(name));
	}

	User(String name, Set<String> groups) {
		this.name = name;
		this.groups = groups == null ? Collections.emptySet() : groups;
	}

	public String getName() {
		return name;
	}

	public boolean isAdministrator() {
		return groups.contains("Administrators");
	}
}
