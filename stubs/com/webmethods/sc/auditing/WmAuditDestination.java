/* Stand-in for the auditing component's destination: a file or a database table for the records. */
package com.webmethods.sc.auditing;

import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.destination.IWmAuditDestinationAdmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * A destination and its configuration. A file destination appends one line a record:
 * time, record type, message id, context ids (root first, comma separated) and COLUMN=value for each
 * set field, separated by tabs. A database destination inserts one row a record into its table
 * (MESSAGE_ID, RECORD_TYPE, CONTEXT_IDS, LOG_TIME and a column per field type), creating the table
 * and missing columns first; each row is committed on its own.
 */
public class WmAuditDestination implements IWmAuditDestinationAdmin, IWmDestinationConfig {

	private final String name;
	private final boolean database;
	private final String location, user, password, table;
	private final Set<String> preparedTypes = new HashSet<String>();

	WmAuditDestination(String name, Properties s) throws WmAuditException {
		this.name = name;
		String type = s.getProperty("type", "file");
		database = "database".equals(type);
		if (!database && !"file".equals(type))
			throw new WmAuditException("Destination " + name + " has the unknown type " + type, null, 0);
		location = s.getProperty(database ? "url" : "location");
		user = s.getProperty("user", "");
		password = s.getProperty("password", "");
		table = database ? identifier(s.getProperty("table", "")) : null;
		if (location == null)
			throw new WmAuditException("Destination " + name + " has no " + (database ? "url" : "location"), null, 0);
	}

	public IWmDestinationConfig getConfiguration() {
		return this;
	}

	public boolean isDirectory() {
		return false;
	}

	public boolean isFile() {
		return !database;
	}

	synchronized void write(IWmAuditRecord[] records, UUID[] ctx) throws WmAuditException {
		int done = 0;
		try {
			if (!database) {
				File f = new File(location).getAbsoluteFile();
				f.getParentFile().mkdirs();
				try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
					for (IWmAuditRecord r : records) {
						w.write(line(r, ctx) + "\n");
						w.flush();
						done++;
					}
				}
			} else {
				try (Connection con = DriverManager.getConnection(location, user, password)) {
					for (IWmAuditRecord r : records) {
						insert(con, r, ctx);
						done++;
					}
				}
			}
		} catch (IOException | SQLException | RuntimeException e) {
			throw new WmAuditException("Destination " + name + " failed after " + done + " of " + records.length
					+ " records: " + e.getMessage(), e, done);
		}
	}

	private void insert(Connection con, IWmAuditRecord r, UUID[] ctx) throws SQLException {
		IWmAuditTypeManager tm = WmAuditingComponent.getTypeManager();
		IWmAuditField[] fields = r.getAuditFields();
		IWmAuditFieldType[] types = new IWmAuditFieldType[fields.length];
		StringBuilder cols = new StringBuilder("MESSAGE_ID,RECORD_TYPE,CONTEXT_IDS,LOG_TIME"), marks = new StringBuilder("?,?,?,?");
		for (int i = 0; i < fields.length; i++) {
			types[i] = tm.getAuditFieldType(fields[i].getTypeName());
			cols.append(',').append(identifier(types[i].getColumnName()));
			marks.append(",?");
		}
		if (!preparedTypes.contains(r.getTypeName())) {
			createTable(con, types);
			preparedTypes.add(r.getTypeName());
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")")) {
			ps.setString(1, r.getMessageId());
			ps.setString(2, r.getTypeName());
			ps.setString(3, contexts(ctx));
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			for (int i = 0; i < fields.length; i++) {
				Object v = fields[i].getValue();
				int t = types[i].getJdbcType();
				boolean bin = t == Types.BLOB || t == Types.BINARY || t == Types.VARBINARY;
				if (v == null)
					ps.setNull(5 + i, bin ? Types.BINARY : t);
				else if (bin)
					ps.setBytes(5 + i, (byte[]) v);
				else
					ps.setObject(5 + i, v, t);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			preparedTypes.remove(r.getTypeName());
			throw e;
		}
	}

	private void createTable(Connection con, IWmAuditFieldType[] types) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (MESSAGE_ID VARCHAR(36) PRIMARY KEY,"
					+ " RECORD_TYPE VARCHAR(128), CONTEXT_IDS VARCHAR(2000), LOG_TIME TIMESTAMP)");
			for (IWmAuditFieldType t : types)
				st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + identifier(t.getColumnName()) + " " + sqlType(t));
		}
	}

	private static String sqlType(IWmAuditFieldType t) {
		switch (t.getJdbcType()) {
		case Types.CHAR:
		case Types.VARCHAR:
			return JDBCType.valueOf(t.getJdbcType()).getName() + "(" + t.getLength() + ")";
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
			return "BYTEA";
		case Types.DOUBLE:
		case Types.FLOAT:
			return "DOUBLE PRECISION";
		default:
			return JDBCType.valueOf(t.getJdbcType()).getName();
		}
	}

	private static String identifier(String s) {
		if (s == null || !s.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?"))
			throw new IllegalArgumentException("Not a plain SQL name: " + s);
		return s;
	}

	static String contexts(UUID[] ctx) {
		StringBuilder sb = new StringBuilder();
		for (UUID u : ctx)
			sb.append(sb.length() > 0 ? "," : "").append(u);
		return sb.toString();
	}

	static String line(IWmAuditRecord r, UUID[] ctx) {
		IWmAuditTypeManager tm = WmAuditingComponent.getTypeManager();
		StringBuilder sb = new StringBuilder(new Timestamp(System.currentTimeMillis()).toString());
		sb.append('\t').append(r.getTypeName()).append('\t').append(r.getMessageId()).append('\t').append(contexts(ctx));
		for (IWmAuditField f : r.getAuditFields()) {
			if (f.getValue() == null)
				continue;
			IWmAuditFieldType t = tm.getAuditFieldType(f.getTypeName());
			String v = String.valueOf(f.getValue()).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
			sb.append('\t').append(t == null ? f.getTypeName() : t.getColumnName()).append('=').append(v);
		}
		return sb.toString();
	}
}
