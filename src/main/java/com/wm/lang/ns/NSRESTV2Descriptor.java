package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.rest.RESTResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A REST API descriptor (RAD), answered under rad/&lt;RAD name&gt;/&lt;path&gt;.
 * <p>
 * node.ndf of a RAD (IDataXMLCoder):
 * <pre>
 * node_type                  "RestDescriptor"
 * resourceNodeNames          String[] names of the RestResource nodes ("folder:node") that bind
 *                            URL templates to services
 * resources                  optional records {nsName}, used when resourceNodeNames is absent
 * paths                      records {path "/items/{id}", operations: records {method "GET",
 *                            summary, parameters: param records, response: param record}};
 *                            records with the same path add another resource to it
 * definitions                records {name, properties: param records}
 * radSource                  optional, "swagger" when built from a Swagger document: the service's
 *                            _generatedResponse then becomes the response
 * swaggerUrl                 optional, where that Swagger document came from
 * addRootElementToResponse   optional "true": XML responses get the response definition's name
 *                            as root element
 * param record               {name, type (string, boolean, date, date-time, decimal, double,
 *                            float, integer, long, object, reference), in (path, query, header,
 *                            body), array "true", collectionFormat (csv, ssv, tsv, pipes, multi),
 *                            required "true", ref (definition name), properties: param records}
 * </pre>
 * node.ndf of a RestResource node: node_type "RestResource", operations: records {urlTemplate
 * "/items/{id}", methods "GET,POST" (or String[]), serviceName "folder.sub:service"}.
 */
public class NSRESTV2Descriptor extends NSRESTDescriptor {

    private final Set<String> resourceNodeNames = new LinkedHashSet<>();
    private final List<RESTResource> resources = new ArrayList<>();
    private final String radSource;
    private final String swaggerUrl;
    private final boolean addRootElementToResponse;

    public NSRESTV2Descriptor(com.wm.app.b2b.server.Package pkg, NSName name, IData data) {
        super(pkg, name, data);
        IDataCursor c = data.getCursor();
        String[] nodeNames = IDataUtil.getStringArray(c, "resourceNodeNames");
        IData[] records = IDataUtil.getIDataArray(c, "resources");
        radSource = IDataUtil.getString(c, "radSource");
        swaggerUrl = IDataUtil.getString(c, "swaggerUrl");
        addRootElementToResponse = "true".equalsIgnoreCase(IDataUtil.getString(c, "addRootElementToResponse"));
        c.destroy();
        if (nodeNames != null)
            resourceNodeNames.addAll(Arrays.asList(nodeNames));
        if (records != null) {
            for (IData record : records) {
                IDataCursor rc = record.getCursor();
                String nsName = IDataUtil.getString(rc, "nsName");
                rc.destroy();
                resources.add(new RESTResource(nsName, record));
            }
        }
    }

    public Set<String> getResourceNodeNSNames() {
        return resourceNodeNames;
    }

    public List<RESTResource> getResourcesAsList() {
        return resources;
    }

    public String getRadSource() {
        return radSource;
    }

    public String getSwaggerUrl() {
        return swaggerUrl;
    }

    public boolean isAddRootElementToResponse() {
        return addRootElementToResponse;
    }
}
