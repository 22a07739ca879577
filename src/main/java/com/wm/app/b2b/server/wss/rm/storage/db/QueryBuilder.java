package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects SQL text and its positional parameters. Params must be added in the same order as their
 * '?' placeholders.
 */
class QueryBuilder {
	private final StringBuilder query = new StringBuilder();
	private final List<Object> params = new ArrayList<Object>();
	private int dbType = PersistentStorageManager.DB_DEFAULT;
	private boolean forUpdate;

	/**
	 * Constructor
	 */
	public QueryBuilder() {}

	/**
	 * Constructor with initial query text
	 * @param sql Initial query text
	 */
	public QueryBuilder(String sql)
	{
		this();
		append(sql);
	}

	QueryBuilder withDbType(int dbType) {
		this.dbType = dbType;
		return this;
	}
	/**
	 * Append query text
	 * @param text The text
	 * @return this
	 */
	public QueryBuilder append(String text)
	{
		query.append(text);
		return this;
	}

	/**
	 * Add query parameter
	 * @param value The value
	 * @return this
	 */
	public QueryBuilder addParam(Object value)
	{
		params.add(value);
		return this;
	}

	/**
	 * Define if the statement will be used for update.
	 * @param forUpdate The flag
	 * @return this
	 */
	public QueryBuilder forUpdate(boolean forUpdate)
	{
		this.forUpdate = forUpdate;
		return this;
	}

	private String query()
	{
		// DB_NO_FOR_UPDATE never gets FOR UPDATE. The appended text needs its leading space.
		// toString() returns the text without it.
		return dbType == PersistentStorageManager.DB_NO_FOR_UPDATE ? query.toString() : forUpdate ? query + " FOR UPDATE" : query.toString();
	}

	/**
	 * Creates PreparedStatement object according to parameters provided
	 * @param con The DB Connection
	 * @return PreparedStatement instance
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(Connection con) throws SQLException
	{
		// forUpdate also selects CONCUR_UPDATABLE, which lockRow checks before rewriting a row.
		PreparedStatement stmt = con.prepareStatement(query(),
						ResultSet.TYPE_FORWARD_ONLY,
						forUpdate
						? ResultSet.CONCUR_UPDATABLE
						: ResultSet.CONCUR_READ_ONLY);
		try {
			for (int i = 0; i < params.size(); i++) {
				Object val = params.get(i);
				// Null values are bound as a VARCHAR NULL.
				if (val == null)
					stmt.setNull(i + 1, Types.VARCHAR);
				else
					stmt.setObject(i + 1, val);
			}
			return stmt;
		}
		catch (SQLException e) {
			// The statement is closed before rethrowing, so a failed bind does not leave it open.
			DBUtil.close(stmt);
			throw e;
		}
	}

	@Override
	public String toString()
	{
		return query.toString();
	}
}
