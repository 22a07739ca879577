/*
 * Gives the storage bean managers shared database plumbing. Connections and the database type come
 * from the PersistentStorageManager passed in, and statements are built through QueryBuilder.
 * serialize and getObject move stored objects into and out of binary columns, and lockRow locks
 * rows only in updatable result sets. The static helpers close result sets and statements and
 * remove connections through the ISInternal pool.
 */
package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.util.DBUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.axis2.AxisFault;

public class PersistentBeanMgr {

	PersistentStorageManager pmgr = null;

	public PersistentBeanMgr(PersistentStorageManager pmgr) {
		this.pmgr = pmgr;
	}

	public Connection getDbConnection() {
		return pmgr.getDbConnection();
	}

	QueryBuilder newQueryBuilder(String sql) {
		return new QueryBuilder(sql).withDbType(pmgr.getDbType());
	}

	/**
	 * With forUpdate true the statement is updatable, and unless the database type is
	 * DB_NO_FOR_UPDATE its text ends in FOR UPDATE; lockRow needs that updatable result set.
	 */
	PreparedStatement prepareStatement(Connection con, String sql, boolean forUpdate) throws SQLException {
		return newQueryBuilder(sql).forUpdate(forUpdate).prepareStatement(con);
	}

	/* Rewrites the first column of an updatable row so the database locks it */
	void lockRow(ResultSet rs) throws SQLException {
		// Where FOR UPDATE alone locks, no row is rewritten. Other types touch the row only when the
		// result set is updatable, which means it was prepared with forUpdate.
		if (pmgr.getDbType() == PersistentStorageManager.DB_FOR_UPDATE_LOCKS)
			return;
		if (rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
			rs.updateObject(1, rs.getObject(1));
			rs.updateRow();
		}
	}

	protected Object getObject(ResultSet rs, String field) throws Exception {
		InputStream bs = rs.getBinaryStream(field);
		// A null stream means the column holds SQL NULL, so no deserialization is tried.
		if (bs == null)
			return null;
		return new ObjectInputStream(bs).readObject();
	}

	protected ByteArrayInputStream serialize(Object obj) throws Exception {
		// A fault is not written as is; a new fault is serialized in its place, carrying over the
		// message, reason, action, code, node URI and stack trace.
		if (obj instanceof AxisFault) {
			AxisFault fault = (AxisFault) obj;
			AxisFault persistableFault = new AxisFault(fault.getMessage());
			persistableFault.addReason(fault.getReason());
			persistableFault.setFaultAction(fault.getFaultAction());
			persistableFault.setFaultCode(fault.getFaultCode());
			persistableFault.setNodeURI(fault.getNodeURI());
			persistableFault.setStackTrace(fault.getStackTrace());

			obj = persistableFault;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		// A null obj is still written, as a null reference, which getObject later reads back as
		// null.
		oos.writeObject(obj);
		oos.close();
		return new ByteArrayInputStream(baos.array(), 0, baos.size());
	}

	public static void close(Statement stmt) {
		DBUtil.close(stmt);
	}

	public static void removeConnection(Statement stmt, Connection con) {
		removeConnection(null, stmt, con);
	}

	public static void close(ResultSet rs) {
		DBUtil.close(rs);
	}

	public static void removeConnection(ResultSet rs, Statement stmt, Connection con) {
		// The result set and statement are closed before the connection is removed through the
		// ISInternal pool, and any error from the pool step is logged rather than thrown.
		close(rs);
		close(stmt);
		try {
			if(JDBCConnectionManager.getConnPoolMgr() != null){
				DBUtil.removeConnection(JDBCConnectionManager.getConnPool("ISInternal"), con);
			}
		} catch (Exception e) {
			Server.logError(e);
		}
	}

	protected void releaseConnection(Connection con) {
		try {
			if(JDBCConnectionManager.getConnPoolMgr() != null){
				DBUtil.removeConnection(JDBCConnectionManager.getConnPool("ISInternal"), con);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
