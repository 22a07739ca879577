package com.wm.app.audit.impl;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;

/**
 * A field of an audit record type: the document key its value is read from (source key), the
 * column it is stored in, its java.sql.Types code and its length (bytes, for character columns).
 * Its name is "recordType.sourceKey".
 */
public class AuditFieldType implements IWmAuditFieldType {

	private final String name, sourceKey, columnName;
	private final int jdbcType, length;
	private final boolean nullable;

	public AuditFieldType(String recordType, String sourceKey, String columnName, int jdbcType, int length, boolean nullable) {
		this.name = recordType + "." + sourceKey;
		this.sourceKey = sourceKey;
		this.columnName = columnName;
		this.jdbcType = jdbcType;
		this.length = length;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getJdbcType() {
		return jdbcType;
	}

	public int getLength() {
		return length;
	}

	public boolean isNullable() {
		return nullable;
	}
}
