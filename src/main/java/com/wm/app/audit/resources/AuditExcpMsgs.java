/*
 * Maps audit error codes to message patterns, looked up by code when an AuditException builds its
 * message.
 */
package com.wm.app.audit.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the audit error codes; {n} is the n-th argument of the error.
 */
public class AuditExcpMsgs extends ListResourceBundle {

	/**
	 * Each pattern is filled by MessageFormat, so {0} and {1} take the first and second arguments
	 * of the error.
	 */
	private static final Object[][] CONTENTS = {
		{"BAA.0000.0040", "The audit record is null."},
		{"BAA.0000.0053", "The audit record has no entry {0}."},
		{"BAA.0000.0054", "No audit logger {0} could be found."},
		{"BAA.0000.0055", "{0} audit records were logged; the other {1} were kept as failed."},
		{"BAA.0000.0056", "{0} audit records were logged; the other {1} could not be kept as failed."},
		{"BAA.0000.0057", "Auditing failed; the record was kept as failed."},
		{"BAA.0000.0058", "Auditing failed; the record could not be kept as failed."},
		{"BAA.0000.0059", "Unsupported audit field type {0}."},
		{"BAA.0000.0060", "The value of audit field {0} does not fit its type."},
	};

	protected Object[][] getContents() {
		return CONTENTS;
	}
}
