package com.wm.app.b2b.server.util;

import com.wm.app.b2b.server.JDBCConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Quiet closing of JDBC objects and giving connections back to their pool.
 */
public class DBUtil {

	public static void close(Statement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			// nothing more can be done with a statement that fails to close
		}
	}

	public static void close(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			// nothing more can be done with a result set that fails to close
		}
	}

	public static void removeConnection(JDBCConnectionManager.ConnPool pool, Connection con) throws SQLException {
		if (pool != null)
			pool.releaseConnection(con);
	}
}
