package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Map;

/**
 * A named data definition of a RAD (a Swagger definition). Read from a record with the keys name
 * and properties (parameter records, see RESTParam).
 */
public class RESTDefinition {

    private final String name;
    private final Map<String, RESTParam> parameters;

    public RESTDefinition(IData data) {
        IDataCursor c = data.getCursor();
        name = IDataUtil.getString(c, "name");
        parameters = RESTParam.readAll(IDataUtil.getIDataArray(c, "properties"));
        c.destroy();
    }

    public String getName() {
        return name;
    }

    public Map<String, RESTParam> getParameters() {
        return parameters;
    }
}
