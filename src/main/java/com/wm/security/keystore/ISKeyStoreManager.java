package com.wm.security.keystore;

import com.wm.app.b2b.server.cm.admin.SecureConnectionAlias;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The keystore aliases of the server, from &lt;home&gt;/config/keystores.cnf:
 * &lt;alias&gt;.location, &lt;alias&gt;.type (JKS or PKCS12) and optionally &lt;alias&gt;.keyAliases
 * (comma list). Store passwords are outbound passwords with handle wm.security.keystore.&lt;alias&gt;.
 */
public class ISKeyStoreManager {

	private static final ISKeyStoreManager _instance = new ISKeyStoreManager();

	public static ISKeyStoreManager getInstance() {
		return _instance;
	}

	/**
	 * The private key aliases of a keystore alias: its keyAliases setting, or else the key
	 * entries of the keystore file itself.
	 */
	public String[] listKeyAliases(String keyStoreAlias) throws ServerException {
		Properties props = settings(keyStoreAlias);
		String list = props.getProperty(keyStoreAlias + ".keyAliases");
		if (list != null) {
			List<String> names = new ArrayList<>();
			for (String name : list.split(",")) {
				if (name.trim().length() > 0) {
					names.add(name.trim());
				}
			}
			return names.toArray(new String[0]);
		}
		String pw = SecureConnectionAlias.getStorePassword(keyStoreAlias);
		try (InputStream in = new FileInputStream(props.getProperty(keyStoreAlias + ".location"))) {
			KeyStore ks = KeyStore.getInstance(props.getProperty(keyStoreAlias + ".type", "JKS"));
			ks.load(in, pw == null ? null : pw.toCharArray());
			List<String> names = new ArrayList<>();
			for (String name : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(name)) {
					names.add(name);
				}
			}
			return names.toArray(new String[0]);
		} catch (Exception ex) {
			throw new ServerException("Cannot read keystore alias " + keyStoreAlias + ": " + ex);
		}
	}

	/** @return keyStoreLocation and keyStoreType of the keystore alias */
	public IData getKeyStoreAsIData(String keyStoreAlias) throws ServerException {
		Properties props = settings(keyStoreAlias);
		return IDataFactory.create(new Object[][] {
			{ "keyStoreLocation", props.getProperty(keyStoreAlias + ".location") },
			{ "keyStoreType", props.getProperty(keyStoreAlias + ".type", "JKS") } });
	}

	/** Truststores are keystore aliases too; same keys as getKeyStoreAsIData. */
	public IData getTrustStoreAsIData(String trustStoreAlias) throws ServerException {
		return getKeyStoreAsIData(trustStoreAlias);
	}

	private Properties settings(String alias) throws ServerException {
		File file = new File(Config.getProperty(".", "watt.server.home"), "config/keystores.cnf");
		Properties props = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException ex) {
				throw new ServerException("Cannot read " + file + ": " + ex);
			}
		}
		if (props.getProperty(alias + ".location") == null) {
			throw new ServerException("No keystore alias " + alias + " in " + file);
		}
		return props;
	}
}
