package com.wm.app.b2b.server.cm.admin;

import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.OutboundPasswordStore;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.ValidationsUtil;
import com.wm.util.security.WmSecureString;

import java.util.Arrays;

/**
 * A common-messaging connection alias that supports SSL, user, and password security 
 */
public abstract class SecureConnectionAlias extends ConnectionAlias {

	////////////////////////////////////////////////////////////////
	//	Constants
	////////////////////////////////////////////////////////////////

	public static enum ClientAuthType {	BASIC("basic"),	SSL("ssl"),	NONE("none");
	
		private final String type;

		ClientAuthType(String name) {
			type = name;
		}

		@Override
		public String toString() {
			return type;
		}
		
		/**
		 * Matches against the lowercase form from toString, such as "basic", not the constant
		 * name. A value of any other type or unknown text returns null.
		 */
		public static ClientAuthType getEnumForValue(Object value) {
			ClientAuthType[] values = values();
			String enumValue = null;
			for (ClientAuthType eachValue : values) {
				enumValue = eachValue.toString();
				if (enumValue.equals(value)) {
					return eachValue;
				}
			}
			return null;
		}
		
		/**
		 * Unlike getEnumForValue, this goes through valueOf and so expects the constant name, such
		 * as "BASIC". Null, the lowercase form or any unknown text falls back to NONE instead of
		 * failing.
		 */
		public static ClientAuthType create(String s) {
			try {
				return valueOf( s );
			} catch (Exception e) { // ignore
			}
			return NONE;
		}		
	}
	
	public static final String KEY_USER = "user";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_KS_ALIAS = "keystoreAlias";
	public static final String KEY_TS_ALIAS = "truststoreAlias";
	public static final String KEY_KS_KEY_ALIAS = "keystoreKeyAlias";
	public static final String KEY_CLIENT_AUTH = "clientAuthType";
	private static final String PW_HANDLE_PREFIX_CLIENT = "wm.is.admin.mqtt.client";
	//masked password string
	public static final String PASSWORD_STRING = "*****";
	private static final String EXCEPTION_STRING = "MQTTClientAuthSettings";

	////////////////////////////////////////////////////////////////
	//	Data
	////////////////////////////////////////////////////////////////

	/** Client auth type.  Basic/SSL/None */
	private ClientAuthType _clientAuth;

	/** User id if basic auth. */
	private String _user;

	/** Password if basic auth. */
	private String _pwd;

	/* keystore alias, if client auth is ssl */
	private String _keyStoreAlias;

	/* truststore alias, if client auth is ssl */
	private String _trustStoreAlias;

	/** Private key alias of the keystore identified by keyStoreAlias. */
	private String _keyStoreKeyAlias;

	/* location of keystore file */
	private String _ksLoc;

	/* password for keystore file */
	private String _ksPwd;

	/** Private key alias. */
	private String _keyAlias;

	/* location of truststore file */
	private String _tsLoc;

	/* password for truststore file */
	private String _tsPwd;

	////////////////////////////////////////////////////////////////
	// Ctor and Init
	////////////////////////////////////////////////////////////////
	public SecureConnectionAlias(IData data) throws CommonMessagingException {
		// setFromData can be overridden, so this call runs the subclass version while the subclass
		// is still being constructed.
		super(data);
		setFromData(data);
		
	}

	////////////////////////////////////////////////////////////////
	//	Public Methods
	////////////////////////////////////////////////////////////////

	/**
	 * Update the settings in this alias with the contents of the supplied IData.
	 * The supplied IData typically comes from the UI.
	 * @param data  IData containing the attributes of this alias.
	 * @throws CommonMessagingException  If there are any issues with required parameters.
	 */
	@Override
	public void setFromData(IData data) throws CommonMessagingException {
		super.setFromData(data);
		IDataCursor cr = data.getCursor();
		
		// getAsData writes name(), so a saved alias reads back the same type here.
		_clientAuth = ClientAuthType.create( IDataUtil.getString(cr, KEY_CLIENT_AUTH));
		
		_user = getTrimmedString(IDataUtil.getString(cr, KEY_USER));
		// The mask is what getAsData hands out, so receiving it back means the password is
		// unchanged and the stored one is kept. A new password is stored before the checks below
		// run, so it stays stored even if this call then throws.
		String pw = IDataUtil.getString(cr, KEY_PASSWORD);
		//save the password only if it is not null and not the masked value
		if(pw != null && !pw.equals(PASSWORD_STRING)){
			savePassword(pw);
			_pwd = pw;
		} else {
			_pwd = retrievePassword();
		}
		
		// This runs before the switch, so a user given together with SSL or NONE is still
		// validated as basic auth.
		if (_user != null && _user.length() > 0) {
			//if a user is set ignore the clientAuthType field.
			_clientAuth = ClientAuthType.BASIC;
		}
		
		_keyStoreAlias = getTrimmedString(IDataUtil.getString(cr, KEY_KS_ALIAS));
		_trustStoreAlias = getTrimmedString(IDataUtil.getString(cr, KEY_TS_ALIAS));
		_keyStoreKeyAlias = getTrimmedString(IDataUtil.getString(cr, KEY_KS_KEY_ALIAS));

		switch(_clientAuth){
			case BASIC:
				//user and password must be specified
				// _pwd comes either from the input or from the store, so a masked or missing
				// password with nothing stored fails here.
				if (ValidationsUtil.isNullOREmpty(_user) || ValidationsUtil.isNullOREmpty(_pwd)) {
					throw new CommonMessagingException(CommonMessagingBundle.UM_BA_NO_USER_PWD_FND);
				}
				break;
			case NONE:
				//remove the password
				removePassword();
				break;
			case SSL:
				// Without a keystore alias a truststore alias is required and a key alias is
				// refused. A given keystore alias needs a key alias that it holds.
				if(ValidationsUtil.isNullOREmpty(_keyStoreAlias)){
					//keystore or truststore must be specified
					if(ValidationsUtil.isNullOREmpty(_trustStoreAlias)){
						throw new CommonMessagingException(CommonMessagingBundle.UM_SSL_NO_KS_OR_TS_FND);
					} else {
						//truststore specified but not keystore
						if (!ValidationsUtil.isNullOREmpty(_keyStoreKeyAlias)) {
							throw new CommonMessagingException(CommonMessagingBundle.UM_SSL_NO_KS_FOR_KEY);
						}
					}
				} else {
					//check for key alias
					if(ValidationsUtil.isNullOREmpty(_keyStoreKeyAlias)){
						throw new CommonMessagingException(CommonMessagingBundle.UM_SSL_NO_KEY_ALIAS_FND);
					}
					//check whether the key alias is valid
					if(!isKeyAliasValid(_keyStoreAlias, _keyStoreKeyAlias)){
						throw new CommonMessagingException(CommonMessagingBundle.UM_SSL_INVALID_KEY_ALIAS, new Object[]{_keyStoreKeyAlias, _keyStoreAlias});
					}
				}
				break;
		}
	}

	/**
	 * Returns an IData containing the attributes of this alias. Depending upon the include-runtime-data parameter, 
	 * parameters that control the behavior of a running alias are included in the IData. If include-runtime-data is 
	 * set to true, these parameters are included. If include-runtime-data is set to false, these parameters are not 
	 * included. This parameter is typically set to true if the IData is used to create a new function instance and 
	 * set to false if the IData is exposed for updating by the UI. 
	 * @param includeRuntimeData Whether the getAsData method should include runtime data in the returned IData.
	 * @return  IData containing the attributes of this alias.
	 */
	@Override
	public IData getAsData(boolean includeRuntimeData) {
		IData data = super.getAsData(includeRuntimeData);
		if (data == null) return null;
		IDataCursor cr = data.getCursor();
		IDataUtil.put(cr, KEY_CLIENT_AUTH, _clientAuth.name());
		IDataUtil.put(cr, KEY_USER, _user);
		//do not return the password in plain. It was actually fetched from password manager
		if(_pwd !=null && _pwd.length() > 0){
			IDataUtil.put(cr, KEY_PASSWORD, PASSWORD_STRING);
		}
		cr.destroy();
		return data;
	}

	private String getTrimmedString(String value){
		// Null stays null. Whitespace-only input becomes empty, which the isNullOREmpty checks
		// reject.
		return (value != null ? value.trim() : value);
	}

	public String getUser() {
		return _user;
	}
	
    /**
     * Remove existing password matching alias name.
     */
    public void removePassword() {
        String aliasName = getName();
        // Without a name there is no handle, so nothing is removed.
        if (aliasName == null) return;

        String handle = constructPasswordHandle(aliasName);
        try {
            // Errors from the password manager are swallowed, so removal is best effort.
            if (OutboundPasswordManager.handleInUse(handle)) {
                OutboundPasswordManager.removePassword(handle);
            }
        } catch (Exception ex) {
            // ignored
        }
    }
	
	/**
	 * Check whether the given key alias is valid based on the specified key store
	 * @param keyStoreAlias key store alias
	 * @param keyAlias key alias
	 * @return true if key alias is available for chosen key store. false otherwise
	 * @throws CommonMessagingException
	 */
	private static boolean isKeyAliasValid(String keyStoreAlias, String keyAlias) throws CommonMessagingException{
		try {
			// Any failure from the keystore manager is wrapped in CommonMessagingException rather
			// than returning false.
			return (Arrays.asList(ISKeyStoreManager.getInstance().listKeyAliases(keyStoreAlias)).contains(keyAlias));
		} catch (Exception ex) {
			throw new CommonMessagingException(ex);
		}
	}
	
    protected String retrievePassword() {
    	// Returns null in three cases: no alias name, nothing stored under the handle (debug log),
    	// or a retrieval error (error log). Callers cannot tell these apart.
    	String aliasName = getName();
        if (aliasName == null) return null;
        
        String handle = constructPasswordHandle(aliasName);
        String returnPass = null;
        try {
        	WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
        	if (secPw == null) {
        		JournalLogger.logDebugPlus(1, CommonMessagingBundle.UM_BA_NO_PWD_RET, 173, handle);
        	} else {
        		returnPass = secPw.toString();
        	}
        } catch(Exception e) {
        	Object[] args = new Object[] { EXCEPTION_STRING, handle, e.getMessage() };
        	JournalLogger.logError(CommonMessagingBundle.UM_BA_PWD_RET_EXCEP, 173, args);
        }
        return returnPass;
    }
    
    public void savePassword(String pass){
		// With no name, string concatenation yields a handle ending in ".null". A null password is
		// stored as an empty string. Failures are logged, not thrown, so setFromData carries on as
		// if the password were saved.
		String handle = constructPasswordHandle(getName());
		try {
			if(pass ==null){
				pass="";
			}
			WmSecureString secPw = new WmSecureString( pass );
			OutboundPasswordManager.storePassword(handle, secPw);
		} catch(Exception e) {
        	Object[] args = new Object[] { EXCEPTION_STRING, handle, e.getMessage() };
        	JournalLogger.logError(CommonMessagingBundle.UM_BA_PWD_SAVE_EXCEP, 173, args);
        }
	}
    
	/**
	 * Returns the location of the specified keystore
	 * @param storeAlias
	 * @return IO path to the keystore
	 * @throws ServerException
	 */
	public static String getKeyStoreLocation(String storeAlias) throws ServerException{
		// A blank alias returns null without consulting the keystore manager.
		if(storeAlias == null || storeAlias.trim().length() <= 0 ) return null;
		return IDataUtil.getNonEmptyString(ISKeyStoreManager.getInstance().
				getKeyStoreAsIData(storeAlias).getCursor(), "keyStoreLocation");
	}
	
	/**
	 * Returns the location of the specified truststore
	 * @param storeAlias
	 * @return IO path to the truststore
	 * @throws ServerException
	 */
	public static String getTrustStoreLocation(String storeAlias) throws ServerException{
		if(storeAlias == null || storeAlias.trim().length() <= 0 ) return null;
		// Truststore data is read under the same "keyStoreLocation" key as keystore data.
		return IDataUtil.getNonEmptyString(ISKeyStoreManager.getInstance().
				getTrustStoreAsIData(storeAlias).getCursor(), "keyStoreLocation");
	}
	
	/**
	 * Retrieve password (String) for the given keystore alias.
	 * @param storeAlias Keystore to retrieve the password for
	 * @return Password as a string
	 */
	public static String getStorePassword(String storeAlias){
		PasswordManager pm = OutboundPasswordStore.getSCPasswordManager();
		// Example: alias "ks1" gives the handle "wm.security.keystore.ks1". Returns null when
		// nothing is stored.
		String keyStorePasswordHandle = "wm.security.keystore." + storeAlias;
		com.webmethods.sc.WmSecureString pwdSecureStr = pm.retrievePassword(keyStorePasswordHandle);
		return (pwdSecureStr != null ? pwdSecureStr.toString() : null);
	}
	
	/**
	 * Retrieve truststore location, password and keystore location, password 
	 * based on specified keystore and truststore aliases.
	 * 
	 * @param keyStoreAlias
	 * @param trustStoreAlias
	 * @throws ServerException
	 */
	private void setSSLProperties(String keyStoreAlias, String trustStoreAlias) throws ServerException{
		_tsLoc = getTrustStoreLocation(trustStoreAlias);
		_tsPwd = getStorePassword(trustStoreAlias);
		
		_ksLoc = getKeyStoreLocation(keyStoreAlias);
		_ksPwd = getStorePassword(keyStoreAlias);
	}
	
	/**
	 * Example: alias "orders" gives "wm.is.admin.mqtt.client.CommonMessagingAlias.orders". Saving,
	 * reading and removing all use this, so the stored password is tied to the alias name.
	 */
	private static String constructPasswordHandle(String aliasName) {
        return PW_HANDLE_PREFIX_CLIENT + ".CommonMessagingAlias." + aliasName;
    }
}
