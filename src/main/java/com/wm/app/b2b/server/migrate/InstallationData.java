package com.wm.app.b2b.server.migrate;

/**
 * The source and destination folders of one migration.
 */
public class InstallationData {
	private String srcDir;
	private String destDir;

	public InstallationData(String srcDir, String destDir) {
		this.srcDir = srcDir;
		this.destDir = destDir;
	}

	/** A separate copy, so that resolving one object's folders leaves the other as given. */
	public InstallationData(InstallationData other) {
		this(other.srcDir, other.destDir);
	}

	public String getSrcDir() {
		return srcDir;
	}

	public void setSrcDir(String srcDir) {
		this.srcDir = srcDir;
	}

	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}
}
