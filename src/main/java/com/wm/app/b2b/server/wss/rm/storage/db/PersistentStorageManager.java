package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.JDBCConnectionManager;

import java.sql.Connection;

import org.apache.sandesha2.i18n.SandeshaMessageHelper;

/**
 * WS-RM storage in the ISInternal database. One connection from the ISInternal pool is held and
 * shared by the bean managers; a new one is taken once it has been given back (closed). Tables are
 * named with this manager's suffix. Loads the WS-RM message texts that the bean managers' errors use.
 */
public class PersistentStorageManager {

	/** FOR UPDATE is used and the row read is rewritten to lock it (PostgreSQL and others). */
	static final int DB_DEFAULT = 0;
	/** FOR UPDATE alone locks the row: no rewrite. */
	static final int DB_FOR_UPDATE_LOCKS = 1;
	/** No FOR UPDATE clause: the updatable cursor locks the row. */
	static final int DB_NO_FOR_UPDATE = 2;

	private final String tableSuffix;
	private Connection con;
	private int dbType = -1;

	static {
		SandeshaMessageHelper.innit();
	}

	public PersistentStorageManager(String tableSuffix) {
		this.tableSuffix = tableSuffix == null ? "" : tableSuffix;
	}

	public synchronized Connection getDbConnection() {
		try {
			if (con == null || con.isClosed()) {
				con = JDBCConnectionManager.getConnPool("ISInternal").getConnection();
				dbType = typeOf(con.getMetaData().getDatabaseProductName());
			}
			return con;
		} catch (Exception e) {
			throw new IllegalStateException("No connection from the ISInternal pool: " + e.getMessage(), e);
		}
	}

	public String getTableSuffix() {
		return tableSuffix;
	}

	public synchronized int getDbType() {
		if (dbType < 0)
			getDbConnection();
		return dbType;
	}

	static int typeOf(String product) {
		String p = product.toLowerCase();
		if (p.contains("sql server"))
			return DB_NO_FOR_UPDATE;
		if (p.contains("oracle") || p.contains("mysql") || p.contains("db2"))
			return DB_FOR_UPDATE_LOCKS;
		return DB_DEFAULT;
	}
}
