/*
 * Turns a REST descriptor into a Swagger 2.0 document and writes it as JSON or YAML. buildDocument
 * walks every path, resource and operation of the descriptor, then its named definitions.
 * operation, schema and objectSchema call one another to describe parameters, responses and nested
 * objects, and typeOf maps a parameter type to a Swagger type and format. The two static mappers
 * are shared and hold no per-call state, so one generator can be asked for either format
 * repeatedly.
 */
package com.zallador.is.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import com.zallador.is.rest.swagger.SwaggerFormat;

import java.io.IOException;
import java.util.Map;

/**
 * Builds the Swagger 2.0 document of a REST descriptor: its paths with their operations and
 * parameters, and its definitions. The base path is /rad/&lt;descriptor name&gt;.
 */
public class SwaggerRESTDescriptorGenerator {

    /**
     * JSON also serves as the node factory for every node built here; YAML only changes how the
     * finished tree is written.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    /**
     * Leaving out the "---" document marker makes the YAML output start directly with its first
     * key.
     */
    private static final ObjectMapper YAML = new ObjectMapper(YAMLFactory.builder()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER).build());

    private final NSRESTDescriptor descriptor;

    public SwaggerRESTDescriptorGenerator(NSRESTDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** The document as JSON. */
    public String getRESTDescriptor() throws IOException {
        return getRESTDescriptor(SwaggerFormat.JSON);
    }

    public String getRESTDescriptor(SwaggerFormat format) throws IOException {
        // Any format other than YAML, null included, gives JSON. The tree is rebuilt on every
        // call.
        return (format == SwaggerFormat.YAML ? YAML : JSON).writeValueAsString(buildDocument());
    }

    private ObjectNode buildDocument() {
        ObjectNode doc = JSON.createObjectNode();
        doc.put("swagger", "2.0");
        String name = descriptor.getNSName().getFullName();
        doc.putObject("info").put("title", name).put("version", "1.0");
        // The full namespace name goes in unchanged; a descriptor named a.b:c gets basePath
        // /rad/a.b:c and title a.b:c.
        doc.put("basePath", "/rad/" + name);
        doc.putArray("consumes").add("application/json").add("application/xml");
        doc.putArray("produces").add("application/json").add("application/xml");
        ObjectNode paths = doc.putObject("paths");
        for (RestPath path : descriptor.getRestPaths().values()) {
            ObjectNode pathNode = paths.putObject(path.getPath());
            for (RESTResource resource : path.getRestResources()) {
                // Methods become lower-case keys such as "get". If two operations on one path
                // share a method, the later set replaces the earlier.
                for (RESTOperation operation : resource.getOperations().values())
                    pathNode.set(operation.getMethod().toLowerCase(), operation(operation));
            }
        }
        ObjectNode definitions = doc.putObject("definitions");
        // Each definition is an object schema keyed by its name, which is the target of the
        // "#/definitions/..." references built in schema.
        for (Map.Entry<String, RESTDefinition> def : descriptor.getRESTDefinitions().entrySet())
            definitions.set(def.getKey(), objectSchema(def.getValue().getParameters()));
        return doc;
    }

    /**
     * Every operation is described with exactly one response, 200, and the response schema appears
     * only when a response parameter exists.
     */
    private ObjectNode operation(RESTOperation operation) {
        ObjectNode node = JSON.createObjectNode();
        if (operation.getSummary() != null)
            node.put("summary", operation.getSummary());
        ArrayNode params = node.putArray("parameters");
        for (RESTParam param : operation.getParameters().values()) {
            ObjectNode p = params.addObject();
            p.put("name", param.getName());
            p.put("in", param.getSource().getValue());
            p.put("required", param.isRequired());
            // A body parameter gets a full schema. Other array parameters carry items and the
            // collection format, the lower-cased enum name. Scalars have type and format merged
            // straight into the parameter node.
            if (param.getSource() == RESTParamSourceType.BODY) {
                p.set("schema", schema(param));
            } else if (param.isArray()) {
                p.put("type", "array");
                p.set("items", typeOf(param.getType()));
                p.put("collectionFormat", param.getCollectionFormat().name().toLowerCase());
            } else {
                p.setAll(typeOf(param.getType()));
            }
        }
        ObjectNode ok = node.putObject("responses").putObject("200");
        ok.put("description", "OK");
        if (operation.getResponseParam() != null)
            ok.set("schema", schema(operation.getResponseParam()));
        return node;
    }

    /**
     * Precedence: a non-empty reference wins, then an object type or any nested properties, then a
     * plain type. Array-ness is applied last, so an array parameter referencing Order yields
     * {"type":"array","items":{"$ref":"#/definitions/Order"}}.
     */
    private ObjectNode schema(RESTParam param) {
        ObjectNode item;
        if (param.getReferenceDefinition() != null && !param.getReferenceDefinition().isEmpty())
            item = JSON.createObjectNode().put("$ref", "#/definitions/" + param.getReferenceDefinition());
        else if (param.getType() == RESTParamType.OBJECT || param.getNestedProperties() != null)
            item = objectSchema(param.getNestedProperties());
        else
            item = typeOf(param.getType());
        if (!param.isArray())
            return item;
        ObjectNode array = JSON.createObjectNode().put("type", "array");
        array.set("items", item);
        return array;
    }

    /**
     * Null properties give a bare {"type":"object"}. The "required" list is added only when at
     * least one property is required, since an empty list is left out.
     */
    private ObjectNode objectSchema(Map<String, RESTParam> properties) {
        ObjectNode node = JSON.createObjectNode().put("type", "object");
        if (properties == null)
            return node;
        ObjectNode props = node.putObject("properties");
        ArrayNode required = JSON.createArrayNode();
        for (RESTParam param : properties.values()) {
            props.set(param.getName(), schema(param));
            if (param.isRequired())
                required.add(param.getName());
        }
        if (required.size() > 0)
            node.set("required", required);
        return node;
    }

    private static ObjectNode typeOf(RESTParamType type) {
        // A type with no Swagger type maps to "object"; format appears only when the type defines
        // one.
        ObjectNode node = JSON.createObjectNode().put("type", type.getSwaggerType() != null ? type.getSwaggerType() : "object");
        if (type.getSwaggerFormat() != null)
            node.put("format", type.getSwaggerFormat());
        return node;
    }
}
