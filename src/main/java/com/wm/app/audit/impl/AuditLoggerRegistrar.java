/*
 * Reads config/audit.cnf as Java properties and registers its entries with the auditing component
 * in three passes over the keys: destinations first, then loggers, then record types. This order
 * creates every destination before any logger that names one. For each record type it also stores
 * the logger name in a static map, which getLoggerName reads back. Both methods synchronize on the
 * class, so a lookup does not interleave with a running register.
 */
package com.wm.app.audit.impl;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditingAdministrator;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.wm.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.JDBCType;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Registers the audit destinations, loggers and record types of config/audit.cnf (Java properties)
 * of the server home with the auditing component, and tells the logger of each record type.
 * <pre>
 * destination.&lt;d&gt;.type=file, destination.&lt;d&gt;.location=&lt;file, relative to the home&gt;
 * destination.&lt;d&gt;.type=database, .url, .user, .password, .table
 * logger.&lt;l&gt;.destination=&lt;d&gt;  (failed records go to logs/&lt;l&gt;-failed.log, or logger.&lt;l&gt;.failedFile)
 * recordType.&lt;T&gt;.logger=&lt;l&gt;
 * recordType.&lt;T&gt;.fields=&lt;sourceKey&gt;,...   (field order)
 * recordType.&lt;T&gt;.field.&lt;sourceKey&gt;=&lt;COLUMN&gt;,&lt;JDBC type name&gt;[,&lt;length&gt;[,required]]
 * </pre>
 */
public class AuditLoggerRegistrar {

	/**
	 * Record type name to logger name; a type with no logger entry maps to the empty string.
	 */
	private static final Map<String, String> loggerNames = new HashMap<String, String>();

	/**
	 * Returns null for a null type and for a type that register has not put in the map.
	 */
	static synchronized String getLoggerName(String recordType) {
		return recordType == null ? null : loggerNames.get(recordType);
	}

	/** Reads config/audit.cnf of the current server home and registers all it names. */
	public static synchronized void register() throws IOException, WmAuditException {
		File home = new File(Config.getProperty(".", "watt.server.home"));
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "config/audit.cnf"))) {
			p.load(in);
		}
		IWmAuditingAdministrator admin = WmAuditingComponent.getAdministrator();
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("destination.") && key.endsWith(".type")) {
				// 12 is the length of "destination." and 5 that of ".type"; destination.file1.type
				// gives file1.
				String name = key.substring(12, key.length() - 5);
				Properties d = new Properties();
				String pre = "destination." + name + ".";
				// Copies every key under the prefix without the prefix, the type key included,
				// with its value trimmed.
				for (String k : p.stringPropertyNames())
					if (k.startsWith(pre))
						d.setProperty(k.substring(pre.length()), p.getProperty(k).trim());
				if (d.getProperty("location") != null)
					d.setProperty("location", resolve(home, d.getProperty("location")).getPath());
				admin.createDestination(name, d);
			}
		}
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("logger.") && key.endsWith(".destination")) {
				// 7 and 12 are the lengths of "logger." and ".destination".
				String name = key.substring(7, key.length() - 12);
				String failed = p.getProperty("logger." + name + ".failedFile", "logs/" + name + "-failed.log").trim();
				admin.createLogger(name, p.getProperty(key).trim(), resolve(home, failed));
			}
		}
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("recordType.") && key.endsWith(".fields")) {
				// 11 and 7 are the lengths of "recordType." and ".fields".
				String type = key.substring(11, key.length() - 7);
				String[] keys = p.getProperty(key).split(",");
				IWmAuditFieldType[] fields = new IWmAuditFieldType[keys.length];
				for (int i = 0; i < keys.length; i++) {
					String src = keys[i].trim();
					String def = p.getProperty("recordType." + type + ".field." + src);
					// Stops the whole register call; destinations, loggers and record types
					// handled before it stay registered.
					if (def == null)
						throw new IOException("audit.cnf: no definition of field " + src + " of record type " + type);
					String[] f = def.split(",");
					// The type name is upper-cased for JDBCType.valueOf, so an unknown name throws
					// IllegalArgumentException. A definition of "NOTE,varchar,40" gives column
					// NOTE, Types.VARCHAR, length 40 and a nullable field; without a third item
					// the length is 0.
					fields[i] = new AuditFieldType(type, src, f[0].trim(), JDBCType.valueOf(f[1].trim().toUpperCase()).getVendorTypeNumber(),
							f.length > 2 ? Integer.parseInt(f[2].trim()) : 0, !(f.length > 3 && "required".equals(f[3].trim())));
				}
				WmAuditingComponent.getTypeManager().registerAuditRecordType(type, fields);
				loggerNames.put(type, p.getProperty("recordType." + type + ".logger", "").trim());
			}
		}
	}

	/**
	 * A relative path is taken against the server home rather than the working directory.
	 */
	private static File resolve(File home, String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(home, path);
	}
}
