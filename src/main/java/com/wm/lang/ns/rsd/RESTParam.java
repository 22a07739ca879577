package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One parameter of a REST operation, or one property of a definition or of an object parameter.
 * Read from a record with the keys name, type (see RESTParamType), in (see RESTParamSourceType),
 * array ("true"), collectionFormat (csv, ssv, tsv, pipes, multi), required ("true"), ref (name of
 * a definition of the RAD) and properties (records of the nested properties of an object).
 */
public class RESTParam {

    private final String name;
    private final RESTParamType type;
    private final RESTParamSourceType source;
    private final boolean array;
    private final boolean required;
    private final RESTCollectionFormat collectionFormat;
    private final String referenceDefinition;
    private final Map<String, RESTParam> nestedProperties;

    public RESTParam(IData data) {
        IDataCursor c = data.getCursor();
        name = IDataUtil.getString(c, "name");
        referenceDefinition = IDataUtil.getString(c, "ref");
        String typeText = IDataUtil.getString(c, "type");
        type = (typeText == null || typeText.isEmpty()) && referenceDefinition != null
                ? RESTParamType.REFERENCE : RESTParamType.fromText(typeText);
        source = RESTParamSourceType.fromText(IDataUtil.getString(c, "in"));
        array = isTrue(IDataUtil.get(c, "array"));
        required = isTrue(IDataUtil.get(c, "required")) || source == RESTParamSourceType.PATH;
        collectionFormat = RESTCollectionFormat.fromText(IDataUtil.getString(c, "collectionFormat"));
        IData[] props = IDataUtil.getIDataArray(c, "properties");
        nestedProperties = props == null ? null : readAll(props);
        c.destroy();
    }

    /** Reads parameter records into a map by name, keeping their order. */
    static Map<String, RESTParam> readAll(IData[] records) {
        Map<String, RESTParam> params = new LinkedHashMap<>();
        if (records != null) {
            for (IData record : records) {
                RESTParam param = new RESTParam(record);
                params.put(param.getName(), param);
            }
        }
        return params;
    }

    private static boolean isTrue(Object value) {
        return value != null && "true".equalsIgnoreCase(value.toString());
    }

    public String getName() {
        return name;
    }

    public RESTParamType getType() {
        return type;
    }

    public RESTParamSourceType getSource() {
        return source;
    }

    public boolean isArray() {
        return array;
    }

    public boolean isRequired() {
        return required;
    }

    public RESTCollectionFormat getCollectionFormat() {
        return collectionFormat;
    }

    public String getReferenceDefinition() {
        return referenceDefinition;
    }

    public Map<String, RESTParam> getNestedProperties() {
        return nestedProperties;
    }
}
