package com.wm.lang.ns;

import java.util.regex.Pattern;

/**
 * The name of a namespace node: "folder.sub:node". The part before ':' is the interface (the
 * folders), the part after it the node. A name without ':' names a folder.
 */
public class NSName {
	private static final Pattern VALID = Pattern.compile(
			"[\\p{L}_$][\\w$-]*(\\.[\\p{L}_$][\\w$-]*)*(:[\\p{L}_$][\\w$-]*)?");

	private final String fullName;

	private NSName(String fullName) {
		this.fullName = fullName;
	}

	public static NSName create(String name) {
		return name == null ? null : new NSName(name.trim());
	}

	/**
	 * @return null when the name is valid, otherwise the reason it is not.
	 */
	public static String validateName(String name) {
		if (name == null || name.length() == 0) {
			return "Name is empty";
		}
		if (!VALID.matcher(name).matches()) {
			return "Invalid name: " + name;
		}
		return null;
	}

	public String getFullName() {
		return fullName;
	}

	/** The folder part ("folder.sub"), or the whole name when it has no ':'. */
	public String getInterfaceName() {
		int i = fullName.indexOf(':');
		return i < 0 ? fullName : fullName.substring(0, i);
	}

	/** The node part after ':', or null when the name has none. */
	public String getNodeName() {
		int i = fullName.indexOf(':');
		return i < 0 ? null : fullName.substring(i + 1);
	}

	public boolean equals(Object o) {
		return o instanceof NSName && ((NSName) o).fullName.equals(fullName);
	}

	public int hashCode() {
		return fullName.hashCode();
	}

	public String toString() {
		return fullName;
	}
}
