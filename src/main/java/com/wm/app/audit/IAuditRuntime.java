package com.wm.app.audit;

/**
 * Publishes auditable business transactions as audit records and keeps the stacks of client/server
 * context ids the records are logged under.
 */
public interface IAuditRuntime {
}
