// Stand-in for the password manager: the store of outbound passwords.
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the platform's password manager library (no registry serves it), written from its
 * callers. Keeps passwords by handle in a properties file. Stored values are encrypted with
 * AES-GCM under a random key kept beside the file (&lt;file&gt;.key, created on first store) and
 * written as "{AES}base64"; a value without that prefix was entered by hand and is used as it is.
 */
public class PasswordManager {

	private static final String PREFIX = "{AES}";

	private final File _file;
	private final File _keyFile;

	public PasswordManager(File file) {
		_file = file;
		_keyFile = new File(file.getPath() + ".key");
	}

	/** @return the password of the handle, or null when none is stored */
	public synchronized WmSecureString retrievePassword(String handle) {
		try {
			String value = load().getProperty(handle);
			if (value == null) {
				return null;
			}
			if (value.startsWith(PREFIX)) {
				byte[] in = Base64.getDecoder().decode(value.substring(PREFIX.length()));
				Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
				c.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, in, 0, 12));
				value = new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
			}
			return new WmSecureString(value);
		} catch (IOException | GeneralSecurityException ex) {
			throw new IllegalStateException("Cannot read password " + handle + " from " + _file + ": " + ex, ex);
		}
	}

	public synchronized void storePassword(String handle, WmSecureString password) throws IOException {
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key(true), new GCMParameterSpec(128, iv));
			byte[] enc = c.doFinal(password.toString().getBytes(StandardCharsets.UTF_8));
			byte[] out = ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array();
			Properties props = load();
			props.setProperty(handle, PREFIX + Base64.getEncoder().encodeToString(out));
			save(props);
		} catch (GeneralSecurityException ex) {
			throw new IOException(ex);
		}
	}

	public synchronized boolean exists(String handle) throws IOException {
		return load().containsKey(handle);
	}

	public synchronized void removePassword(String handle) throws IOException {
		Properties props = load();
		if (props.remove(handle) != null) {
			save(props);
		}
	}

	private Properties load() throws IOException {
		Properties props = new Properties();
		if (_file.exists()) {
			try (InputStream in = new FileInputStream(_file)) {
				props.load(in);
			}
		}
		return props;
	}

	private void save(Properties props) throws IOException {
		_file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(_file)) {
			props.store(out, "Outbound passwords by handle");
		}
	}

	private SecretKeySpec key(boolean create) throws IOException {
		if (!_keyFile.exists()) {
			if (!create) {
				throw new IOException("Key file missing: " + _keyFile);
			}
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			_keyFile.getParentFile().mkdirs();
			Files.write(_keyFile.toPath(), Base64.getEncoder().encode(key));
			_keyFile.setReadable(false, false);
			_keyFile.setReadable(true, true);
		}
		byte[] key = Base64.getDecoder().decode(Files.readAllBytes(_keyFile.toPath()));
		return new SecretKeySpec(key, "AES");
	}
}
