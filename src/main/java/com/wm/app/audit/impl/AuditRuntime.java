package com.wm.app.audit.impl;

import com.webmethods.sc.auditing.WmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.IWmAuditingAdministrator;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;
import com.webmethods.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.webmethods.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.BasisRuntimeException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.io.UnsupportedEncodingException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/********************************************************************************************
 * This class is an implementation of the <code>IAuditRuntime</code> interface.
 * It provides the runtime methods
 * to publish auditable business transactions and support auditing of client/server
 * contexts.
 ********************************************************************************************/
public class AuditRuntime implements IAuditRuntime {

	/**
	 * Context ids applied to logged records, oldest first; pushes reject ids already on this
	 * stack.
	 */
	private Stack<String> _contexts;
	/**
	 * Separate stack for audited contexts, with its own duplicate check.
	 */
	private Stack<String> _auditedContexts;

	/**
	 * Shared by all instances and reassigned by every constructor; read only by loggingToFile.
	 */
	private static IWmAuditingAdministrator _admin;
	/**
	 * Caches, per record type, whether its logger's destination is a file or directory; shared
	 * across instances.
	 */
	private static ConcurrentHashMap<String,Boolean> _recTypesToFile;

	private static final String ERR_NULL_REC = "BAA.0000.0040";
	private static final String ERR_MISSING_KEY = "BAA.0000.0053";
	private static final String ERR_NO_LOGGER = "BAA.0000.0054";
	private static final String ERR_BATCH_FAIL1 = "BAA.0000.0055";
	private static final String ERR_BATCH_FAIL2 = "BAA.0000.0056";
	private static final String ERR_AUDIT_FAIL1 = "BAA.0000.0057";
	private static final String ERR_AUDIT_FAIL2 = "BAA.0000.0058";
	private static final String ERR_BAD_FLDTYPE = "BAA.0000.0059";
	private static final String ERR_BAD_FLD     = "BAA.0000.0060";
	private static final String ERR_DUP_CTX     = "BAA.0000.0061";
	private static final String ERR_BAD_RECTYPE = "BAA.0000.0062";
	private static final String ERR_NO_REC      = "BAA.0000.0063";
	private static final String ERR_NO_FLDS     = "BAA.0000.0064";
	
	
	/**
	 * Journal message id logged when a field value is truncated.
	 */
	private static final int MSG_FLD_TRUNCATED = 42;
	
	/**
	 * The target database encoding. Used for calculating the byte length of
	 * strings logged to the database.
	 */
	private static String dbEncoding = Config.getProperty(
		"UTF-8", "watt.server.audit.dbEncoding"); 	
	
	
	/********************************************************************************************
	 * Constructor. Accepts an array of context IDs.
	 * @param ctxstk <code>String[]</code> An array of String objects denoting context IDs. 
	 *			These are loaded into the internal context stack in order.
	 ********************************************************************************************/
	public AuditRuntime(String[] ctxstk) {
		// Chains first so both stacks exist before ids are checked against them. A null array
		// leaves the stack empty.
		this();
		if (ctxstk != null) {
			setContextStack(ctxstk);
		}
	}


	/********************************************************************************************
	 * Constructor. Accepts a single context ID.
	 * @param ctxid <code>String</code> A String denoting a context ID. This is loaded into the 
	 *			internal context stack.
	 ********************************************************************************************/
	public AuditRuntime(String ctxid)
	{
		this();
		// Wrapped in an array so a 32-character id can be rewritten in dashed form before it is
		// pushed.
		String [] contextIds = {ctxid};
		validateContextID(contextIds);
		_contexts.push(contextIds[0]);
	}
	/********************************************************************************************
	 * Constructor.
	 ********************************************************************************************/
	public AuditRuntime() {
		_contexts = new Stack<String>();
		_auditedContexts = new Stack<String>();
		_admin = WmAuditingComponent.getAdministrator(); 
	}
	
	static { 
		// Initial capacity only; the map grows as more record types are seen.
		_recTypesToFile = new ConcurrentHashMap<String,Boolean>(27);
	}


	
	/********************************************************************************************
	 * Publishes an auditable business transaction. This end product of this method is that a 
	 * corresponding record is typically created in the audit logs.
	 * @param event <code>IData[]</code> An array of IData objects, each containing auditable 
	 *            field data. Each IData must include an entry keyed by 
	 *            <code>AuditRecordType</code> having a <code>String</code> value that maps 
	 *            to an existing audit record type. This is used to match the audit publishing 
	 *            request to a set of Audit Field Types that have been pre-defined and 
	 *            persisted to the database. Each entry in the IData must be keyed by a value 
	 *            that corresponds to the <code>sourceKey</code> of one of these audit field 
	 *            types.
	 *
	 * @throws AuditException If an error occurs during processing. Causes include missing or
	 *            invalid values for <code>AuditRecordType</code>, <code>sourceKey</code> 
	 *            and field data values for the IData that do not match any Audit Field types.
	 ********************************************************************************************/ 
	public void publishAudit(IData[] event) throws AuditException {
		publishAudit(event, false);
	}

	/********************************************************************************************
	 * Publishes an auditable business transaction. This end product of this method is that a
	 * corresponding record is typically created in the audit logs.
	 * @param event <code>IData[]</code> An array of IData objects, each containing auditable
	 *				field data. Each IData must include an entry keyed by
	 *				<code>AuditRecordType</code> having a <code>String</code> value that maps
	 *				to an existing audit record type. This is used to match the audit publishing
	 *				request to a set of Audit Field Types that have been pre-defined and
	 *				persisted to the database. Each entry in the IData must be keyed by a value
	 *				that corresponds to the <code>sourceKey</code> of one of these audit field
	 *				types.
	 *				
	 * @param validate <code>boolean</code> - indicates whether the record should be validated
	 *                                        before logging.
	 *
	 * @throws AuditException If an error occurs during processing. Causes include missing or
	 *				invalid values for <code>AuditRecordType</code>, <code>sourceKey</code>
	 *				and field data values for the IData that do not match any Audit Field types.
	 ********************************************************************************************/
	public void publishAudit(IData[] event, boolean validate) throws AuditException
	{
		// An empty batch logs nothing and creates no context; a null array throws
		// NullPointerException.
		if( event.length == 0) return;
		
		// Null entries are rejected before any record is built, so such a batch has no side
		// effects.
		for( int i=0; i < event.length; i++)
			if( event[i] == null) throw new AuditException(ERR_NULL_REC, (Object[]) null);
		String recordType = null;		
		String loggerName = null;
		
		IWmAuditRecord[] records = new IWmAuditRecord[event.length];
	
		for( int i=0; i < event.length; i++){
			IDataCursor cur = event[i].getCursor();
				if( !cur.first("AuditRecordType") ) {
					throw new AuditException( ERR_MISSING_KEY, "AuditRecordType", "AuditRecordType missing"); 
				}
			
			recordType = (String)cur.getValue();  
			// Only the logger name of the last record survives the loop; the whole batch goes to
			// that logger.
			loggerName = AuditLoggerRegistrar.getLoggerName( recordType );

			// Record type and field problems throw here, before any logger lookup or context push.
			records[i]= createRecord(cur, recordType, validate);
		}
		
	
		
		IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
		if (logger == null) {
			throw new AuditException( ERR_NO_LOGGER, loggerName, "Could not create logger.");
		}
		
		// The generated context stays on this instance's stack and is reused by later publishes.
		if (_contexts.size() == 0) {
			// assign a new local context to this record
			pushContext(generateContextId());
		}
		logger.setContextStack(getContextStackAsUUIDs());
		
		try {
			logger.logRecord(records);
		} catch (WmAuditException e) {
			
			// Records before numLogged were committed; the rest are marked failed. Example: 10
			// records with 7 processed copies the 3 from index 7. If all were processed, the
			// exception is dropped and the method returns normally.
			int numLogged = e.getNumRecordsProcessed();
			int newSz=records.length-numLogged;
			//Log the event with the failed_to_commit status
			String[] parms= {Integer.toString(numLogged),Integer.toString(newSz) };
			if (newSz > 0) {
				IWmAuditRecord[] newRecs = new IWmAuditRecord[newSz];
				System.arraycopy(records, numLogged, newRecs, 0, newSz);
				// The error code reports whether failRecord succeeded; the original exception is
				// wrapped either way.
				if (logger.failRecord(newRecs)) {
					AuditException ae = new AuditException(ERR_BATCH_FAIL1, parms, null);
					ae.setWrappedException(e);
					throw ae;
				} else {
					AuditException ae = new AuditException(ERR_BATCH_FAIL2, parms, null);
					ae.setWrappedException(e);
					throw ae;
				}
			}
		}//end of catch
	} 


	/********************************************************************************************
	 * Publishes an auditable business transaction. This end product of this method is that a
	 * corresponding record is typically created in the audit logs.
	 * @param event <code>IData</code> An IData object containing auditable
	 *				field data. Each IData must include an entry keyed by
	 *				<code>AuditRecordType</code> having a <code>String</code> value that maps
	 *				to an existing audit record type. This is used to match the audit publishing
	 *				request to a set of Audit Field Types that have been pre-defined and
	 *				persisted to the database. Each entry in the IData must be keyed by a value
	 *				that corresponds to the <code>sourceKey</code> of one of these audit field
	 *				types.
	 *
	 * @throws AuditException If an error occurs during processing. Causes include missing or
	 *				invalid values for <code>AuditRecordType</code>, <code>sourceKey</code>
	 *				and field data values for the IData that do not match any Audit Field types.
	 ********************************************************************************************/
	public void publishAudit(IData event) throws AuditException
	{
		publishAudit(event, false);
	}

	/********************************************************************************************
	 * Publishes an auditable business transaction. This end product of this method is that a
	 * corresponding record is typically created in the audit logs.
	 * @param event <code>IData</code> An IData object containing auditable
	 *				field data. Each IData must include an entry keyed by
	 *				<code>AuditRecordType</code> having a <code>String</code> value that maps
	 *				to an existing audit record type. This is used to match the audit publishing
	 *				request to a set of Audit Field Types that have been pre-defined and
	 *				persisted to the database. Each entry in the IData must be keyed by a value
	 *				that corresponds to the <code>sourceKey</code> of one of these audit field
	 *				types.
	 *
	 * @param validate <code>boolean</code> - indicates whether the record should be validated
	 *                                        before logging.
	 *
	 * @throws AuditException If an error occurs during processing. Causes include missing or
	 *				invalid values for <code>AuditRecordType</code>, <code>sourceKey</code>
	 *				and field data values for the IData that do not match any Audit Field types.
	 ********************************************************************************************/
	public void publishAudit(IData event, boolean validate) throws AuditException
	{
			
		if (event == null) { throw new AuditException( ERR_NULL_REC,  (Object[]) null);} 

		String recordType;
		IDataCursor cur = event.getCursor();
		if( !cur.first("AuditRecordType") ) {
			throw new AuditException( ERR_MISSING_KEY, "AuditRecordType", "AuditRecordType missing"); 
		}
		// A non-String AuditRecordType value throws ClassCastException.
		recordType = (String)cur.getValue();
                                               
		// The record is built before the logger lookup, so an unknown record type fails first.
		IWmAuditRecord rec = createRecord(cur, recordType, validate);
		String loggerName=AuditLoggerRegistrar.getLoggerName( recordType);

		
		IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
		if (logger == null) {
			throw new AuditException(ERR_NO_LOGGER, loggerName, "Could not create logger.");
		}

		// do we have a context stack?
		if (_contexts.size() == 0) {
			// assign a new local context to this record
			pushContext(generateContextId());
		}
		logger.setContextStack(getContextStackAsUUIDs());
		
		try {
			// Unlike the batch form, any logging failure marks the record failed and always
			// throws.
			logger.logRecord(rec);
		} catch (WmAuditException e) {
			//Log the event with the failed_to_commit status
			
			if (logger.failRecord(rec)) {
				AuditException ae = new AuditException(ERR_AUDIT_FAIL1, "Auditing failed." );
				ae.setWrappedException(e);
				throw ae;
			} else {
				
				AuditException ae = new AuditException(ERR_AUDIT_FAIL2, "Auditing failed." );
				ae.setWrappedException(e);
				throw ae;
			}
		}
	} 

	
	/********************************************************************************************
	 * Publishes an array of auditable business transactions. Each resulting record is created
	 * distinctly using the data in the array of IData.
	 * Fields from the header IData are added to each record that is logged.
	 * 
	 * @param header <code>IData</code> An IData object containing auditable
	 *				field data that is copied into each body IData.
	 *
	 * @param body <code>IData[]</code> An array of IData objects, each containing auditable
	 *				field data. Each IData (together with the header fields) has to have an
	 *				entry keyed by <code>AuditRecordType</code> having a 
	 *				<code>String</code> value that maps
	 *				to an existing audit record type. These are used to match the audit publishing
	 *				request to a set of Audit Field Types that have been pre-defined and
	 *				persisted to the database. Each entry in the IData must be keyed by a value
	 *				that corresponds to the <code>sourceKey</code> of one of these audit field
	 *				types.
	 *
	 * @throws AuditException If an error occurs during processing. Causes include missing or
	 *				invalid values for <code>AuditRecordType</code>, <code>sourceKey</code>
	 *				and field data values for the IData that do not match any Audit Field types.
	 ********************************************************************************************/
	public void publishAudit(IData header, IData[] body) throws AuditException
	{
		if (header == null) { throw new AuditException( ERR_NULL_REC,  (Object[]) null);}; 

		publishAudit(header, body, false);
	}

	
	/********************************************************************************************
	 * Publishes an auditable business transaction. This end product of this method is that a
	 * corresponding record is typically created in the audit logs.
	 * @param header <code>IData</code> An IData object containing auditable
	 *				field data. This is data pertaining to all of the body IData objects
	 *				and is copied into each of them.
	 *
	 * @param body <code>IData[]</code> An array of IData objects containing auditable
	 *				field data. Each IData must include an entry keyed by
	 *				<code>AuditRecordType</code> having a <code>String</code> value that maps
	 *				to an existing audit record type. This is used to match the audit publishing
	 *				request to a set of Audit Field Types that have been pre-defined and
	 *				persisted to the database. Each entry in the IData must be keyed by a value
	 *				that corresponds to the <code>sourceKey</code> of one of these audit field
	 *				types.
	 *
	 * @param validate <code>boolean</code> - indicates whether the record should be validated
	 *                                        before logging.
	 *
	 * @throws AuditException If an error occurs during processing. Causes include missing or
	 *				invalid values for <code>AuditRecordType</code>, <code>sourceKey</code>
	 *				and field data values for the IData that do not match any Audit Field types.
	 ********************************************************************************************/
	public synchronized void publishAudit(IData header, IData[] body, boolean validate) throws AuditException
	{
		// Repeats the check because this overload is also public.
		if (header == null) { throw new AuditException( ERR_NULL_REC,  (Object[]) null);}; 

		IDataCursor hdcursor, cursor = null;
		hdcursor = header.getCursor();

		// A null body or null element throws NullPointerException after earlier elements were
		// already published.
		for(int i = 0; i < body.length; i++)
		{
			cursor = body[i].getCursor();
			// Reset for each body element so every one receives all header entries.
			hdcursor.home();
			while(hdcursor.next())
				cursor.insertBefore(hdcursor.getKey(), hdcursor.getValue());
			cursor.destroy();
			// Each element is published on its own, so each picks its own logger and one failure
			// stops the remaining elements.
			publishAudit(body[i], validate);
		}
		hdcursor.destroy();
	} 

	
	/********************************************************************************************
	 * Create the <code>WmAuditRecord</code> for a particular record type.
	 *
	 * @param cur <code>IDataCursor</code> The cursor to the IData to read values from.
	 *
	 * @param recordType <code>String</code> The type of record to create.
	 *
	 * @param validate <code>boolean</code> - indicates whether the record should be validated
	 *										  before returning.
	 *
	 * @throws AuditException If a field type is not supported or a field fails validation.
	 ********************************************************************************************/	
	private IWmAuditRecord createRecord(IDataCursor cur, String recordType, boolean validate) throws AuditException {
		IWmAuditTypeManager atm =  WmAuditingComponent.getTypeManager();
		
		IWmAuditRecordType recType =  atm.getAuditRecordType( recordType );
		// Unknown types throw the unchecked BasisRuntimeException, not the declared
		// AuditException.
		if( recType == null) {
			throw new BasisRuntimeException( ERR_BAD_RECTYPE, recordType);
		}
		IWmAuditRecord rec = atm.createAuditRecord( recordType );
		if( rec == null) {
			throw new BasisRuntimeException( ERR_NO_REC, recordType);
		}
		IWmAuditField[] flds = rec.getAuditFields();
		IWmAuditFieldType[] fldTypes = recType.getFieldTypes();
		if(fldTypes == null  || fldTypes.length == 0) {
			throw new BasisRuntimeException( ERR_NO_FLDS, recordType);
		}
		// Fields and field types are paired by index, so the record's fields must follow the
		// type's field order and not outnumber it.
		for(int i=0; i < flds.length; i++){
			//values are looked up by the field type's sourceKey
			String key;
			// Only AuditFieldType carries the sourceKey used to find the value.
			if (!(fldTypes[i] instanceof AuditFieldType)) {
				throw new AuditException(ERR_BAD_FLDTYPE, fldTypes[i].getClass().getName(), "Bad audit field type.");
			}
			key=((AuditFieldType)fldTypes[i]).getSourceKey();
			// A missing key leaves the field unset; validation below still runs on it.
			if( cur.first(key)) {
				int jdbcType = fldTypes[i].getJdbcType();
				// Character columns are limited in bytes of dbEncoding, not characters; "é" counts
				// as two bytes in UTF-8.
				if( jdbcType == Types.CHAR || jdbcType == Types.VARCHAR) { // don't allow strings that are too long
					int maxLength = fldTypes[i].getLength();

					// only check/truncate if initial length greater than max length
					String val = (String)cur.getValue();
					if ( val != null) {
						
						int thisLength = 0;
						try{
							thisLength = val.getBytes(dbEncoding).length;
						} catch( UnsupportedEncodingException e) {
							// Unsubportedencodingexception should never occur here,
							//  but let delegate to the platform default charset in this case:
							thisLength = val.getBytes().length;
						}	
						
						// The journal entry below carries the full untruncated value.
						if( thisLength > maxLength) {
						// Log and truncate strings longer than maxLength
							String fldName = null;
							// WmAuditField names come from the field type's column name; others
							// fall back to the type name.
							if( flds[i] instanceof WmAuditField) {
								String typeName=flds[i].getTypeName();
								IWmAuditFieldType aft = atm.getAuditFieldType( typeName);
								fldName=aft.getColumnName();
							} else {
								fldName=flds[i].getTypeName();
							}
							Object[] args = {fldName, recType.getName(), _contexts.empty() ? null : _contexts.peek(), rec.getMessageId(), val};
							JournalLogger.logInfo( MSG_FLD_TRUNCATED, 95, args);
							
							val = truncateString( val, maxLength);
						}
						flds[i].setValue(val);
					}
				} else if (jdbcType == Types.BLOB) {
					// Binary values are dropped when the logger writes to a file or directory
					// destination.
					if(loggingToFile(recordType)) 
						flds[i].setValue(null);
					else
						flds[i].setValue((byte[])cur.getValue());
				} else {
					flds[i].setValue(cur.getValue());
				}
			}
			// Runs whether or not a value was found for the key.
			if (validate && !flds[i].validate()) {
				throw new AuditException(ERR_BAD_FLD, ((AuditFieldType)fldTypes[i]).getSourceKey(), "Bad audit field." );
			}
		}
		return rec;
	}
	
	/********************************************************************************************
	 * Truncates a string to the specified length. If the string is over the length specified,
	 *  truncation occurs with a string of 14 chars being tacked on.
	 *  
	 *  @param stringToTruncate the string to be truncated
	 *  @param length The maximum length of the string in bytes
	 *  @returns A truncated <code>String</code>
	 * *******************************************************************************************/
	private static String truncateString(String stringToTruncate, int length) {
		
		// Leaves room for the 14-character marker, so with a one-byte-per-character marker the
		// result fits in length bytes. Example: length 100 keeps 86 bytes plus the marker.
		String truncated = Strings.truncateBytes(stringToTruncate, dbEncoding, length - 14);
		truncated += "...<truncated>";
		
		return truncated;
	}
	

	/********************************************************************************************
	 * Create a new context on the context stack.
	 * @returns <code>String</code> The new context Id. 
	 ********************************************************************************************/
	public synchronized String pushContext() {
		// The generated id is pushed without the format and duplicate checks of
		// pushContext(String).
		String ctxid = generateContextId();
		return ( _contexts.push(ctxid) );
	}


	/********************************************************************************************
	 * Push the given context onto the context stack.
	 * @param contextId <code>String</code> The context Id represented as a string.
	 ********************************************************************************************/
	public synchronized void pushContext(String contextId) 
	{
		String [] contextIds = {contextId};
		// May rewrite a 32-character id to dashed form; the rewritten id is the one pushed.
		validateContextID(contextIds);
		_contexts.push(contextIds[0]);
	}
	/********************************************************************************************
	 * Pop a context Id off the context stack.
	 * @returns <code>String</code> The context Id popped off of the stack.
	 ********************************************************************************************/
	public synchronized String popContext() {
		String c = null;
		// An empty stack yields null rather than EmptyStackException.
		if( ! _contexts.empty()) {
			c = _contexts.pop();
		}
		return c;
	}

	
	/********************************************************************************************
	 * Get the context stack trace for this instance.
	 * @returns <code>String[]</code> An array of context IDs.
	 ********************************************************************************************/
	public synchronized String[] getContextStack() {
		// A copy in push order, oldest first; changes to it do not affect the stack.
		return _contexts.toArray(new String[0]);
	}


	/********************************************************************************************
	 * Set the context stack trace to the specified String array.
	 * @param contexts <code>String[]</code> An array of String representations of context IDs.
	 ********************************************************************************************/
	public synchronized void setContextStack(String[] contexts) 
	{
		// Cleared before validation, so the duplicate check sees an empty stack and catches no
		// repeats within contexts. If validation throws, the stack is left empty.
		_contexts.removeAllElements();
		if( contexts != null) {
			validateContextID(contexts);
			for(int i=0; i < contexts.length; i++){
				_contexts.push(contexts[i]);
			}
		}
	}

	
	/********************************************************************************************
	 * Get the context stack trace for this instance.
	 * @returns <code>UUID[]</code> An array of UUID objects.
	 ********************************************************************************************/
	public synchronized UUID[] getContextStackAsUUIDs() {
		UUID[] ctxs = null;
		// An empty stack, or one holding only null, yields a single fresh id that is not stored.
		if( _contexts.size() == 0 || (_contexts.size() == 1 && _contexts.elementAt(0) == null)) {
			ctxs = new UUID[1];
			ctxs[0] = UUID.fromString(generateContextId());
		} else {
			ctxs = new UUID[_contexts.size()];
			int idx=0;
			Iterator<String> iter = _contexts.iterator();
			while( iter.hasNext()) {
				// Every stored id must parse as a UUID; push order is kept.
				ctxs[idx++] = UUID.fromString(iter.next());
			}
		}
		return ctxs;
	}

	
	

	/********************************************************************************************
	 * Push the given context onto the audited context stack.
	 * @param contextId <code>String</code> The context Id represented as a string.
	 ********************************************************************************************/
	public synchronized void pushAuditedContext(String contextId) {
		// No 32-character conversion here; a malformed or duplicate id throws.
		validateContextID(contextId, true);
		_auditedContexts.push(contextId);
	}
	/********************************************************************************************
	 * Pop a context Id off the audited context stack.
	 * @return <code>String</code> The context Id popped off of the stack.
	 ********************************************************************************************/
	public synchronized String popAuditedContext() {
		String c = null;
		if(!_auditedContexts.empty())
		{
			c = _auditedContexts.pop();
		}
		return c;
	}
	
	/********************************************************************************************
	 * Get the context stack trace for this instance.
	 * @return <code>String[]</code> An array of context IDs.
	 ********************************************************************************************/
	public synchronized String[] getAuditedContextStack() {
		return _auditedContexts.toArray(new String[0]);
	}

	/********************************************************************************************
	 * Set the context stack trace to the specified String array.
	 * @param contexts <code>String[]</code> An array of String representations of context IDs.
	 ********************************************************************************************/
	public synchronized void setAuditedContextStack(String[] contexts) {
		_auditedContexts.removeAllElements();
		if( contexts != null) {
			// Same clearing and checking rules as setContextStack, applied to the audited stack.
			validateContextID(contexts, true);
			for(int i=0; i < contexts.length; i++){
				_auditedContexts.push(contexts[i]);
			}
		}
	}
	/********************************************************************************************
 	 * Returns the most recently added context id to the auditedContext stack
 	 * @return <code>String</code> the most recently added context it in the auditedContext stack
 	 ********************************************************************************************/
	public String getCurrentAuditedContextId()
	{
		String lastId = null;
		// Returns null when no audited context has been pushed.
		if(!_auditedContexts.isEmpty())
		{
			lastId = _auditedContexts.peek();
		}
		return lastId;
	}


	/********************************************************************************************
	 * Generate a new context ID
	 * @return <code>String</code> - a new context Id.
	 ********************************************************************************************/
	public synchronized String generateContextId() {
		// Stored ids are later parsed with UUID.fromString, so the result must be in dashed UUID
		// form.
		return (com.wm.util.text.UUID.generate2());
	}

	/********************************************************************************************
	 * Helper method to ensure that a string representation of a context Id is in ISUUID format.
	 * @return <code>String</code> - the converted context Id.
	 ********************************************************************************************/
	public String convertContextId(String context)
	{
		//convert to 'standard' format
		StringBuffer ctx = new StringBuffer();
		// Only a 32-character id is split into 8-4-4-4-12 groups; its 32 characters become 36 with
		// four dashes.
		if( context.length() == 32) {
			ctx.append(context.substring(0,8));
			ctx.append('-');
			ctx.append(context.substring(8, 12));
			ctx.append('-');
			ctx.append(context.substring(12, 16));
			ctx.append('-');
			ctx.append(context.substring(16, 20));
			ctx.append('-');
			ctx.append(context.substring(20,32));
		}

		//the validation below throws exception if format is wrong
		String ctxId = ctx.toString();
		// Also rejects an id already on the context stack.
		validateContextID(ctxId);
		return ctxId;
	}

	private void validateContextID(String[] contexts)
	{
		validateContextID(contexts, false);
	}

	private void validateContextID(String[] contexts, boolean isAudited)
	{
		for(int i=0; i < contexts.length; i++){
			// On failure, a 32-character id is converted and written back into the caller's array.
			try {
				validateContextID(contexts[i], isAudited);
			} catch (Exception e)
			{
				// retry 32-character ids in dashed UUID form; any other bad or duplicate id is refused
				if( contexts[i].length() == 32) {
					contexts[i] = convertContextId(contexts[i]);
				} else {
					throw e;
				}
			}
		}
	}

	private void validateContextID(String context)
	{
		validateContextID(context,false);
	}

	private void dumpContexts()
	{
		if(_auditedContexts != null)
		{
			String[] ctxs = _auditedContexts.toArray(new String[0]);
			JournalLogger.logDebugPlus(3, 9999, 95, "_auditedContexts");
			for(int i = 0 ; i < ctxs.length; i++)
			{
				JournalLogger.logDebugPlus(3, 9999, 95, ctxs[i]);
			}
		}
		if(_contexts != null)
		{
			String[] ctxs = _contexts.toArray(new String[0]);
			JournalLogger.logDebugPlus(3, 9999, 95, "_contexts");
			for(int i = 0 ; i < ctxs.length; i++)
			{
				JournalLogger.logDebugPlus(3, 9999, 95, ctxs[i]);
			}
		}
	}

	private void printContextID(String ctxID, String msg)
	{
		JournalLogger.logDebugPlus(3, 9999, 95, "Adding context ID " + ctxID + " from " + msg);
	}

	private void validateContextID(String context, boolean auditedContexts)
	{
		try{
			// Format is checked first, then duplicates against the stack chosen by the flag.
			UUID.fromString(context);
		} catch (IllegalArgumentException e) {
			throw new BasisRuntimeException("BAA.0000.0037", "com.wm.app.audit.resources.AuditExcpMsgs", "Invalid context ID format.");
		}

		String[] ctxs = null;
		if(auditedContexts) {
			ctxs = _auditedContexts.toArray(new String[0]);
		} else {
			ctxs = _contexts.toArray(new String[0]);
		}
		for (int i = 0 ; i < ctxs.length ; i++)
		{
			//throw an exception if duplicate context ID added to the stack
			if( context.equals(ctxs[i]))
			{
				// Logs a stack trace and both stacks before throwing, so the journal shows the
				// caller and current contents.
				JournalLogger.logDebugPlus(3, 9999, 95, "Duplicate Context ID detected " +
						"auditedContexts " + auditedContexts + " context " + context);
				JournalLogger.logDebugPlus(3, 9999, 95, Server.getErrorText(new Throwable()));
				dumpContexts();
				throw new BasisRuntimeException(ERR_DUP_CTX, "com.wm.app.audit.resources.AuditExcpMsgs", "Duplicate context id.");
			}
		}
	}

	private boolean loggingToFile(String recType) {

		boolean toFile = false;
		// Filled per record type after the first lookup that reaches a destination.
		if( _recTypesToFile.containsKey(recType)) {

			toFile = _recTypesToFile.get(recType).booleanValue();

		} else {

			String logger = AuditLoggerRegistrar.getLoggerName(recType);
			IWmAuditLoggerAdmin loggerAdmin = _admin.getAuditLoggerAdmin(logger);
			// If the logger or its destination admin is missing, false is returned and nothing is
			// cached, so the lookup repeats next time.
			if (loggerAdmin !=null) {
				IWmLoggerConfig loggerCfg = loggerAdmin.getConfiguration();
				IWmAuditDestinationAdmin destAdmin = _admin.getAuditDestinationAdmin(loggerCfg.getDestination());
				if(destAdmin != null) {
					IWmDestinationConfig destCfg = destAdmin.getConfiguration();
					toFile = (destCfg.isDirectory() || destCfg.isFile());
					_recTypesToFile.put(recType, toFile);
				}
			}
		}
		return toFile;
	}

	/**
	 * Only the context stack is copied; the audited stack starts empty. getContextStack returns a
	 * copy, so conversions in the new instance leave this one untouched.
	 */
	public Object clone()
	{
		// create a new IAuditRuntime instance with the context stack of this instance
		return new AuditRuntime( getContextStack());
	}



}
