package wm.server;

import com.wm.app.b2b.server.RESTHandlerV2;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.zallador.is.rest.SwaggerRESTDescriptorGenerator;
import com.zallador.is.rest.swagger.SwaggerFormat;

/**
 * Services of the server around REST descriptors.
 */
public class swagger {

    /**
     * Input radName; the format is YAML when the pipeline holds the key "swagger.yaml" (the query
     * string of rad/&lt;RAD&gt;?swagger.yaml), else JSON. Output: the document as the response body.
     */
    public static void getSwaggerDoc(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String radName = IDataUtil.getString(c, "radName");
        SwaggerFormat format = c.first(SwaggerFormat.YAML.getValue()) ? SwaggerFormat.YAML : SwaggerFormat.JSON;
        NSNode node = radName == null ? null : Namespace.current().getNode(radName);
        if (!(node instanceof NSRESTDescriptor)) {
            c.destroy();
            throw new ServiceException("Not a REST descriptor: " + radName);
        }
        try {
            String doc = new SwaggerRESTDescriptorGenerator((NSRESTDescriptor) node).getRESTDescriptor(format);
            IDataUtil.put(c, RESTHandlerV2.RESPONSE_BODY, doc);
            IDataUtil.put(c, RESTHandlerV2.RESPONSE_CONTENT_TYPE, format.getContentType() + "; charset=UTF-8");
        } catch (java.io.IOException e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }
}
