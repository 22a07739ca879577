package com.zallador.is.oauth;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.wm.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The OAuth settings of this server, read from &lt;home&gt;/config/oauth.cnf (Java properties):
 * <pre>
 * client.&lt;clientId&gt;.enabled=true|false
 * scope.&lt;name&gt;.values=&lt;service names or path prefixes, comma/space separated&gt;
 * scope.&lt;name&gt;.urlTemplates=&lt;exact request paths&gt;
 * token.&lt;id&gt;.client_id=&lt;clientId&gt;   (the client must be registered)
 * token.&lt;id&gt;.owner=&lt;user the requests run as; a token without one is refused&gt;
 * token.&lt;id&gt;.scopes=&lt;scope names&gt;
 * token.&lt;id&gt;.access_token=&lt;bearer value, default the id&gt;
 * external.&lt;alias&gt;.*   (see ExternalAuthServer)
 * </pre>
 * Read once; a token not found makes the cache loader read the file again.
 */
public class ConfigStore {
	private static final ConfigStore instance = new ConfigStore();

	private volatile Map<String, AccessToken> accessTokens = new HashMap<>();
	private volatile Map<String, Token> tokens = new HashMap<>();
	private volatile Map<String, ClientRegistration> clients = new HashMap<>();
	private volatile Map<String, Scope> scopes = new HashMap<>();
	private boolean loaded;
	private final CacheLoader cacheLoader = new CacheLoader();

	private ConfigStore() {
	}

	public static ConfigStore getInstance() {
		instance.ensureLoaded();
		return instance;
	}

	public static Properties readSettings() throws IOException {
		Properties p = new Properties();
		File f = new File(Config.getProperty(".", "watt.server.home"), "config/oauth.cnf");
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		return p;
	}

	static String[] split(String list) {
		if (list == null || list.trim().isEmpty()) {
			return new String[0];
		}
		return list.trim().split("[,\\s]+");
	}

	private synchronized void ensureLoaded() {
		if (!loaded) {
			try {
				load();
			} catch (IOException e) {
				com.wm.app.b2b.server.Server.logError(e);
			}
		}
	}

	private synchronized void load() throws IOException {
		Properties p = readSettings();
		Map<String, AccessToken> at = new HashMap<>();
		Map<String, Token> tk = new HashMap<>();
		Map<String, ClientRegistration> cl = new HashMap<>();
		Map<String, Scope> sc = new HashMap<>();
		for (String key : p.stringPropertyNames()) {
			String[] parts = key.split("\\.");
			if (parts.length < 3) {
				continue;
			}
			String name = key.substring(parts[0].length() + 1, key.lastIndexOf('.'));
			String prefix = parts[0] + "." + name + ".";
			if ("client".equals(parts[0]) && !cl.containsKey(name)) {
				cl.put(name, new ClientRegistration(
						!"false".equalsIgnoreCase(p.getProperty(prefix + "enabled", "true").trim())));
			} else if ("scope".equals(parts[0]) && !sc.containsKey(name)) {
				sc.put(name, new Scope(split(p.getProperty(prefix + "values")),
						split(p.getProperty(prefix + "urlTemplates"))));
			}
		}
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("token.") && key.endsWith(".client_id")) {
				String name = key.substring(6, key.length() - 10);
				String prefix = "token." + name + ".";
				// a token keeps only the scope names that are defined
				List<String> names = new ArrayList<>();
				for (String s : split(p.getProperty(prefix + "scopes"))) {
					if (sc.containsKey(s)) {
						names.add(s);
					}
				}
				String clientId = p.getProperty(key).trim();
				// a token without owner keeps it null: the resource server does not let it in
				String owner = p.getProperty(prefix + "owner");
				tk.put(name, new Token(clientId, owner == null ? null : owner.trim(), names.toArray(new String[0])));
				// a token counts only when its client is registered
				if (cl.containsKey(clientId)) {
					at.put(p.getProperty(prefix + "access_token", name).trim(), new AccessToken(name));
				}
			}
		}
		accessTokens = at;
		tokens = tk;
		clients = cl;
		scopes = sc;
		loaded = true;
	}

	public AccessToken getAccessToken(String id) {
		return id == null ? null : accessTokens.get(id);
	}

	public Token getToken(String tokenId) {
		return tokens.get(tokenId);
	}

	public ClientRegistration getClientRegistration(String clientId) {
		return clients.get(clientId);
	}

	public Scope getScopeMapping(String name) {
		return scopes.get(name);
	}

	public CacheLoader getCacheLoader() {
		return cacheLoader;
	}

	/**
	 * Fills the cache from the settings file when a token is not (yet) in it.
	 */
	public class CacheLoader {
		public void loadAccessToken(String id) throws IOException {
			if (!accessTokens.containsKey(id)) {
				load();
			}
		}
	}
}
