package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Map;

/**
 * One HTTP method on a path of a RAD. Read from a record with the keys method ("GET"...),
 * summary (optional), parameters (parameter records, see RESTParam) and response (one parameter
 * record describing the response body, normally with a ref to a definition).
 */
public class RESTOperation {

    private final String method;
    private final String summary;
    private final Map<String, RESTParam> parameters;
    private final RESTParam responseParam;

    public RESTOperation(IData data) {
        IDataCursor c = data.getCursor();
        method = IDataUtil.getString(c, "method").trim().toUpperCase();
        summary = IDataUtil.getString(c, "summary");
        parameters = RESTParam.readAll(IDataUtil.getIDataArray(c, "parameters"));
        IData response = IDataUtil.getIData(c, "response");
        c.destroy();
        if (response != null) {
            IDataCursor rc = response.getCursor();
            if (IDataUtil.getString(rc, "in") == null)
                IDataUtil.put(rc, "in", RESTParamSourceType.BODY.getValue());
            rc.destroy();
            responseParam = new RESTParam(response);
        } else {
            responseParam = null;
        }
    }

    public String getMethod() {
        return method;
    }

    public String getSummary() {
        return summary;
    }

    public Map<String, RESTParam> getParameters() {
        return parameters;
    }

    public RESTParam getResponseParam() {
        return responseParam;
    }
}
