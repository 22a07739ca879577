/* Stand-in for the auditing component's record field. */
package com.webmethods.sc.auditing;

import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

/** A field of a record, checked against its field type by validate(). */
public class WmAuditField implements IWmAuditField {

	private final IWmAuditFieldType type;
	private Object value;

	public WmAuditField(IWmAuditFieldType type) {
		this.type = type;
	}

	public String getTypeName() {
		return type.getName();
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean validate() {
		if (value == null)
			return type.isNullable();
		String s = value instanceof String ? ((String) value).trim() : null;
		try {
			switch (type.getJdbcType()) {
			case Types.CHAR:
			case Types.VARCHAR:
				return s != null && ((String) value).length() <= type.getLength();
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
				if (s != null)
					Long.parseLong(s);
				return s != null || value instanceof Integer || value instanceof Long || value instanceof Short;
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				if (s != null)
					new BigDecimal(s);
				return s != null || value instanceof Number;
			case Types.DATE:
			case Types.TIMESTAMP:
				if (s != null)
					Timestamp.valueOf(s);
				return s != null || value instanceof java.util.Date;
			case Types.BOOLEAN:
			case Types.BIT:
				return value instanceof Boolean || "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
			case Types.BLOB:
			case Types.BINARY:
			case Types.VARBINARY:
				return value instanceof byte[];
			default:
				return true;
			}
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
