package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;

/**
 * A service node (node_type "service"). sig_out names the output fields; without it the whole
 * pipeline is the output.
 */
public class BaseService extends NSService {
	private final String[] outputFields;

	public BaseService(Package pkg, NSName name, IData data) {
		super(pkg, name);
		String[] out = null;
		if (data != null) {
			IDataCursor c = data.getCursor();
			out = IDataUtil.getStringArray(c, "sig_out");
			c.destroy();
		}
		outputFields = out;
	}

	/** Where the service came from when it was made from another source; none here. */
	public String getOriginURI() {
		return null;
	}

	/** The names of the output fields, or null when the service has no signature. */
	public String[] getOutputFields() {
		return outputFields;
	}
}
