package com.zallador.is.oauth.config;

import com.zallador.is.oauth.ConfigStore;

import java.io.IOException;
import java.util.Properties;

import javax.security.auth.login.LoginException;

/**
 * An external OAuth 2 authorization server whose token introspection endpoint (RFC 7662)
 * decides on bearer tokens. Settings in &lt;home&gt;/config/oauth.cnf:
 * <pre>
 * external.&lt;alias&gt;.introspectionEndpoint=http(s)://host:port/path
 * external.&lt;alias&gt;.clientId=...            Basic credentials of this server at the endpoint
 * external.&lt;alias&gt;.clientSecret=...
 * external.&lt;alias&gt;.userName=...            the user accepted requests run as
 * external.&lt;alias&gt;.defaultScope=...        used when the answer holds no scope
 * external.&lt;alias&gt;.keystoreAlias=...       client certificate instead of Basic (with keyAlias)
 * external.&lt;alias&gt;.keyAlias=...
 * external.&lt;alias&gt;.truststoreAlias=...
 * </pre>
 */
public class ExternalAuthServer {
	private final Properties settings;
	private final String prefix;

	private ExternalAuthServer(Properties settings, String alias) {
		this.settings = settings;
		this.prefix = "external." + alias + ".";
	}

	/**
	 * @return the server of the alias, or null when no introspection endpoint is set for it
	 */
	public static ExternalAuthServer getAuthorizationServer(String alias) throws LoginException {
		try {
			Properties p = ConfigStore.readSettings();
			if (p.getProperty("external." + alias + ".introspectionEndpoint") == null) {
				return null;
			}
			return new ExternalAuthServer(p, alias);
		} catch (IOException e) {
			throw new LoginException(e.getLocalizedMessage());
		}
	}

	private String get(String name) {
		String v = settings.getProperty(prefix + name);
		return v == null || v.trim().isEmpty() ? null : v.trim();
	}

	public String getIntrospectionEndpoint() {
		return get("introspectionEndpoint");
	}

	public String getClientId() {
		return get("clientId");
	}

	public String getUnencryptedClientSecret() {
		return get("clientSecret");
	}

	public String getUserName() {
		return get("userName");
	}

	public String getDefaultScope() {
		return get("defaultScope");
	}

	public String getKeystoreAlias() {
		return get("keystoreAlias");
	}

	public String getKeyAlias() {
		return get("keyAlias");
	}

	public String getTruststoreAlias() {
		return get("truststoreAlias");
	}
}
