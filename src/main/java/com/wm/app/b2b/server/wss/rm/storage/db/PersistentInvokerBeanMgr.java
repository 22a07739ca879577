/*
 * Stores Sandesha invoker beans as rows of the IS_WSRM_INVOKER table, with the storage manager's
 * suffix added to the name, keyed by MESSAGE_CONTEXT_REF_KEY. Each bean's context object is
 * serialized into the CONTEXT column and read back by getInvokerBean, which every read path uses
 * to turn a row into a bean and lock it. find and findUnique build a query-by-example through
 * requestForModel, while retrieve, delete and update work by key. Every method closes its
 * statements and result sets in finally and wraps any failure in SandeshaStorageException; the
 * connection itself is left to the storage manager.
 */
package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.util.JournalLogger;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.i18n.SandeshaMessageHelper;
import org.apache.sandesha2.storage.SandeshaStorageException;
import org.apache.sandesha2.storage.beanmanagers.InvokerBeanMgr;
import org.apache.sandesha2.storage.beans.InvokerBean;

public class PersistentInvokerBeanMgr extends PersistentBeanMgr implements InvokerBeanMgr {

	private final String tableName;

	public PersistentInvokerBeanMgr(PersistentStorageManager pmgr) {
		super(pmgr);
		this.tableName = "IS_WSRM_INVOKER" + pmgr.getTableSuffix();
	}

	/**
	 * Builds the SELECT from the bean's set fields: key and sequence filter only when non-null,
	 * and MSG_NO only when bit 1 of the flags is set. A null bean, or one with no filter set,
	 * selects the whole table. For example a bean with key k, sequence s and flags 0 gives " WHERE
	 * MESSAGE_CONTEXT_REF_KEY=? AND  SEQUENCE_ID=?" with params [k, s].
	 */
	private QueryBuilder requestForModel(InvokerBean bean) {
		QueryBuilder sql = newQueryBuilder(" SELECT * FROM " + tableName);

		if (bean == null)
			return sql;

		// op starts as WHERE and switches to AND after the first condition, so the conditions
		// chain correctly in any combination.
		String op = " WHERE";

		String clause = bean.getMessageContextRefKey();
		if (clause != null) {
			sql.append(op);
			op = " AND ";
			sql.append(" MESSAGE_CONTEXT_REF_KEY=?");
			sql.addParam(clause);
		}

		clause = bean.getSequenceID();
		if (clause != null) {
			sql.append(op);
			op = " AND ";
			sql.append(" SEQUENCE_ID=?");
			sql.addParam(clause);
		}

		if ((bean.getFlags() & 1) != 0) {
			sql.append(op);
			op = " AND ";
			sql.append(" MSG_NO=?");
			sql.addParam(bean.getMsgNo());
		}
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): requestForModel " + sql.toString());
		}
		// The query is always prepared for update, so rows found through it come back in an
		// updatable result set and are locked by getInvokerBean.
		return sql.forUpdate(true);
	}

	private InvokerBean getInvokerBean(ResultSet rs) throws Exception {
		InvokerBean invokerBean = new InvokerBean();

		invokerBean.setMessageContextRefKey(rs.getString("MESSAGE_CONTEXT_REF_KEY"));
		invokerBean.setSequenceID(rs.getString("SEQUENCE_ID"));
		invokerBean.setMsgNo(rs.getLong("MSG_NO"));
		invokerBean.setFlags(rs.getInt("FLAGS"));
		// A CONTEXT value that does not deserialize to a Serializable fails the cast here, and the
		// callers wrap that failure as a storage exception.
		Serializable context = (Serializable) getObject(rs, "CONTEXT");
		invokerBean.setContext(context);
		// Locking comes only after all columns have been read from the current row.
		lockRow(rs);
		return invokerBean;
	}

	public boolean delete(String key) throws SandeshaStorageException {
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): delete key - " + key);
		}
		PreparedStatement stmt = null;
		Connection dbConnection = null;
		try {
			dbConnection = getDbConnection();
			stmt = dbConnection.prepareStatement("DELETE FROM " + tableName + " WHERE MESSAGE_CONTEXT_REF_KEY=?");
			stmt.setString(1, key);
			// The affected row count is ignored, so true is returned even when no row had this
			// key.
			stmt.executeUpdate();
		} catch (Exception ex) {
			throw new SandeshaStorageException(ex);
		} finally {
			close(stmt);
		}
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): delete key - " + key + " completed");
		}
		return true;
	}

	public List<InvokerBean> find(InvokerBean bean) throws SandeshaStorageException {
		QueryBuilder sql = requestForModel(bean);
		ArrayList<InvokerBean> lst = new ArrayList<InvokerBean>();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection dbConnection = null;
		try {
			dbConnection = getDbConnection();
			stmt = sql.prepareStatement(dbConnection);
			rs = stmt.executeQuery();
			// Each matched row is turned into a bean and locked in turn; no match leaves the list
			// empty.
			while (rs.next())
				lst.add(getInvokerBean(rs));
		} catch (Exception ex) {
			throw new SandeshaStorageException(ex);
		} finally {
			close(rs);
			close(stmt);
		}
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): find bean - " + bean + " result size - " + lst.size());
		}
		return lst;
	}

	public boolean insert(InvokerBean bean) throws SandeshaStorageException {
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): insert bean - " + bean);
		}
		PreparedStatement pstmt = null;
		Connection dbConnection = null;
		try {
			dbConnection = getDbConnection();
			pstmt = dbConnection.prepareStatement("INSERT INTO " + tableName + "(MESSAGE_CONTEXT_REF_KEY,SEQUENCE_ID,CONTEXT,MSG_NO,FLAGS)VALUES(?,?,?,?,?)");

			pstmt.setString(1, bean.getMessageContextRefKey());
			pstmt.setString(2, bean.getSequenceID());
			// Parameters are filled out of index order; index 3, the serialized context, is bound
			// below once its bytes exist.
			pstmt.setLong(4, bean.getMsgNo());
			pstmt.setInt(5, bean.getFlags());

			ByteArrayInputStream bais = serialize(bean.getContext());
			// available() on a freshly built ByteArrayInputStream is its full byte count, so it
			// serves as the stream length.
			pstmt.setBinaryStream(3, bais, bais.available());

			pstmt.executeUpdate();
		} catch (Exception ex) {
			throw new SandeshaStorageException(ex);
		} finally {
			close(pstmt);
		}
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): insert bean - " + bean + " completed");
		}
		return true;
	}

	public InvokerBean retrieve(String key) throws SandeshaStorageException {
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): retreive key - " + key);
		}
		InvokerBean invokerBean = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection dbConnection = null;
		try {
			dbConnection = getDbConnection();
			stmt = prepareStatement(dbConnection, "SELECT * FROM " + tableName + " WHERE MESSAGE_CONTEXT_REF_KEY=?", true);
			stmt.setString(1, key);
			// At most one row is fetched; a key with no row returns null through the early return,
			// which still runs the finally block.
			stmt.setMaxRows(1);
			rs = stmt.executeQuery();

			if (!rs.next())
				return invokerBean;
			invokerBean = getInvokerBean(rs);
		} catch (Exception ex) {
			throw new SandeshaStorageException(ex);
		} finally {
			close(rs);
			close(stmt);
		}
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): retreive key - " + key + " result - " + invokerBean);
		}
		return invokerBean;
	}

	public boolean update(InvokerBean bean) throws SandeshaStorageException {
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): update bean - " + bean);
		}
		PreparedStatement pstmt = null;
		Connection dbConnection = null;
		try {
			dbConnection = getDbConnection();
			// MESSAGE_CONTEXT_REF_KEY is only the match condition, so an update cannot change a
			// bean's key; like delete, it returns true whatever the row count.
			pstmt = dbConnection.prepareStatement("UPDATE " + tableName + " SET SEQUENCE_ID=?,CONTEXT=?,MSG_NO=?,FLAGS=? WHERE MESSAGE_CONTEXT_REF_KEY=?");

			pstmt.setString(1, bean.getSequenceID());
			pstmt.setLong(3, bean.getMsgNo());
			pstmt.setInt(4, bean.getFlags());
			pstmt.setString(5, bean.getMessageContextRefKey());

			ByteArrayInputStream bais = serialize(bean.getContext());
			pstmt.setBinaryStream(2, bais, bais.available());

			pstmt.executeUpdate();
		} catch (Exception ex) {
			throw new SandeshaStorageException(ex);
		} finally {
			close(pstmt);
		}
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): update bean - " + bean + " completed");
		}
		return true;
	}

	public InvokerBean findUnique(InvokerBean bean) throws SandeshaException {
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): find unique bean - " + bean);
		}
		QueryBuilder sql = requestForModel(bean);
		InvokerBean result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection dbConnection = null;
		try {
			dbConnection = getDbConnection();
			stmt = sql.prepareStatement(dbConnection);
			// Two rows are enough to tell a unique match from a duplicate.
			stmt.setMaxRows(2);
			rs = stmt.executeQuery();

			while (rs.next()) {
				// A second row means the example is not unique; the SandeshaException thrown here
				// is caught below and rethrown wrapped in SandeshaStorageException. The second row
				// has also been read through getInvokerBean for the message, so it gets locked
				// too.
				if (result != null) {
					String message = SandeshaMessageHelper.getMessage("nonUniqueResult",
							result.toString(), getInvokerBean(rs).toString());
					throw new SandeshaException(message);
				}

				result = getInvokerBean(rs);
			}
		} catch (Exception ex) {
			throw new SandeshaStorageException(ex);
		} finally {
			close(rs);
			close(stmt);
		}
		if (SoapUtil.isDebug()) {
			JournalLogger.logDebugPlus(9999, 88, "PersistentInvokerBeanMgr (" + pmgr.getTableSuffix() + "): find unique bean - " + bean + " result -" + result);
		}
		// null here means no row matched the example.
		return result;
	}

}
