package com.wm.app.b2b.server.cm;

import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.SecureConnectionAlias;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connection aliases of a package in packages/&lt;Pkg&gt;/config/commonmessaging.cnf
 * (IDataXMLCoder): the key "aliasDataList" holds one record per alias, its getAsData(false).
 * Passwords never go to this file; the alias records only the mask.
 */
class PkgConfigurationIO {

	private static final String FILE_NAME = "commonmessaging.cnf";
	private static final String KEY_LIST = "aliasDataList";

	/**
	 * @param create whether to create the package's config folder
	 * @return the package's alias file, which may not exist
	 */
	static File getAliasConfigFile(String pkgName, boolean create) {
		File dir = new File(Config.getProperty(".", "watt.server.home"), "packages/" + pkgName + "/config");
		if (create) {
			dir.mkdirs();
		}
		return new File(dir, FILE_NAME);
	}

	/**
	 * Creates the aliases recorded in the package's file; an alias that cannot be created is
	 * logged and left out.
	 */
	static ConnectionAlias[] getAliasesFromPackage(String pkgName) {
		File file = getAliasConfigFile(pkgName, false);
		if (!file.exists()) {
			JournalLogger.logError(CommonMessagingBundle.UNABLE_TO_LOAD_CONFIG_FNF, 173, new String[] { file.getPath() });
			return null;
		}
		List<IData> records;
		try {
			records = read(file);
		} catch (IOException ex) {
			JournalLogger.logError(CommonMessagingBundle.UNABLE_TO_LOAD_CONFIG, 173, new String[] { file.getPath(), ex.toString() });
			return null;
		}
		if (records.isEmpty()) {
			JournalLogger.logWarning(CommonMessagingBundle.NO_DATA_IN_CONFIG, 173, new String[] { file.getPath() });
		}
		List<ConnectionAlias> aliases = new ArrayList<>();
		for (IData record : records) {
			IDataCursor cr = record.getCursor();
			String name = IDataUtil.getString(cr, ConnectionAlias.KEY_NAME);
			String type = IDataUtil.getString(cr, ConnectionAlias.KEY_TYPE);
			// The alias belongs to the package whose file holds it, even if the package was renamed.
			IDataUtil.put(cr, ConnectionAlias.KEY_PACKAGE, pkgName);
			cr.destroy();
			try {
				ConnectionAlias.ConnectionType ct = type == null ? ConnectionAlias.ConnectionType.MQTT3
						: ConnectionAlias.ConnectionType.valueOf(type);
				aliases.add(ConnectionAlias.createConnectionAlias(ct, record));
			} catch (Exception ex) {
				JournalLogger.logError(CommonMessagingBundle.UNABLE_TO_LOAD_ALIAS_CONFIG, 173, new String[] { name, ex.toString() });
			}
		}
		return aliases.toArray(new ConnectionAlias[0]);
	}

	static void addToPackage(ConnectionAlias alias) throws CommonMessagingException {
		updateInPackage(alias);
	}

	/** Replaces the alias's record in its package's file, or appends it. */
	static synchronized void updateInPackage(ConnectionAlias alias) throws CommonMessagingException {
		if (alias.getPackage() == null) {
			return;
		}
		File file = getAliasConfigFile(alias.getPackage(), true);
		List<IData> records = readOrFail(file);
		IData record = alias.getAsData(false);
		int i = indexOf(records, alias.getName());
		if (i < 0) {
			records.add(record);
		} else {
			records.set(i, record);
		}
		write(file, records);
	}

	/** Removes a deleted alias: its record and its stored password. */
	static void removeFromPackage(ConnectionAlias alias) throws CommonMessagingException {
		if (alias instanceof SecureConnectionAlias) {
			((SecureConnectionAlias) alias).removePassword();
		}
		if (alias.getPackage() != null) {
			removeFromPackage(alias.getName(), alias.getPackage());
		}
	}

	/** Removes the alias's record; a file left empty is deleted. */
	static synchronized void removeFromPackage(String aliasName, String pkgName) throws CommonMessagingException {
		File file = getAliasConfigFile(pkgName, false);
		if (!file.exists()) {
			return;
		}
		List<IData> records = readOrFail(file);
		int i = indexOf(records, aliasName);
		if (i < 0) {
			return;
		}
		records.remove(i);
		if (records.isEmpty()) {
			file.delete();
		} else {
			write(file, records);
		}
	}

	private static int indexOf(List<IData> records, String aliasName) {
		for (int i = 0; i < records.size(); i++) {
			if (aliasName.equals(IDataUtil.getString(records.get(i).getCursor(), ConnectionAlias.KEY_NAME))) {
				return i;
			}
		}
		return -1;
	}

	private static List<IData> read(File file) throws IOException {
		List<IData> records = new ArrayList<>();
		if (file.exists()) {
			IData doc = new IDataXMLCoder().readFromFile(file);
			IData[] list = doc == null ? null : IDataUtil.getIDataArray(doc.getCursor(), KEY_LIST);
			if (list != null) {
				for (IData record : list) {
					if (record != null) {
						records.add(record);
					}
				}
			}
		}
		return records;
	}

	private static List<IData> readOrFail(File file) throws CommonMessagingException {
		try {
			return read(file);
		} catch (IOException ex) {
			throw new CommonMessagingException(ex);
		}
	}

	private static void write(File file, List<IData> records) throws CommonMessagingException {
		IData doc = IDataFactory.create();
		IDataCursor cr = doc.getCursor();
		IDataUtil.put(cr, KEY_LIST, records.toArray(new IData[0]));
		cr.destroy();
		try {
			new IDataXMLCoder().writeToFile(file, doc);
		} catch (IOException ex) {
			throw new CommonMessagingException(ex);
		}
	}
}
