/* Stand-in for the auditing component's record field interface. */
package com.webmethods.sc.auditing.api;

/** One field of an audit record: the name of its field type and its value. */
public interface IWmAuditField {
	String getTypeName();

	Object getValue();

	void setValue(Object value);

	/** True when the value fits the field type (Java type, length, required). */
	boolean validate();
}
