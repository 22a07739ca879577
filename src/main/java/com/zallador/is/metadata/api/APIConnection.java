package com.zallador.is.metadata.api;

/**
 * Connection data of an API portal or API gateway: user, password and host (host:port or a base URL).
 * The key names the entry under which a portal identifier is kept in a node's apiportal.cnf.
 */
public class APIConnection {
	private final String userName;
	private final String password;
	private final String host;

	public APIConnection(String userName, String password, String host) {
		this.userName = userName;
		this.password = password;
		this.host = host;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	/** The portal keeps one API per portal host, so the host is the key. */
	public String getKey() {
		return host;
	}
}
