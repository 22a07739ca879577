package oauthtest;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** Test service oauthtest.svc:whoami - answers the user the request runs as. */
public class svc {
	public static void whoami(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "user", InvokeState.getCurrentUser().getName());
		c.destroy();
	}
}
