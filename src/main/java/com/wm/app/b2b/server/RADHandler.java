/*
 * Serves HTTP requests addressed to REST API descriptors and routes each one to a service. The
 * descriptor name comes from the second URL segment. The rest of the path is matched against each
 * resource operation's regular expression, and the best match supplies the service, the URL
 * parameters and the declared parameter types. A descriptor root requested with a json or yaml
 * query goes to the swagger-doc service instead. On input, body, path, query and header values are
 * converted into typed Java values. On output, internal keys are stripped, the result may be
 * wrapped under the response definition's name, and Date values become ISO text. No state is kept
 * in fields, so many methods repeat the descriptor lookup and operation match from the
 * ProtocolState on every call.
 */
package com.wm.app.b2b.server;

import com.zallador.is.rest.swagger.SwaggerFormat;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.net.HTTPMethod;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Overrides the V2 REST handler's descriptor lookup, URL stripping, resource matching and pipeline
 * massaging. removeInputFromResponse and isNewXMLCodderEnabled are inherited flags.
 */
public class RADHandler extends RESTHandlerV2 {

    public static final String DEFAULT_RAD_DIRECTIVE = "rad";
    /**
     * Service name that getSwaggerServiceName returns when the request targets a descriptor root
     * with a json or yaml query.
     */
    public static final String SWAGGER_DOC_SERVICE = "wm.server.swagger:getSwaggerDoc";
    /**
     * Pipeline key that massageOutput removes before it does anything else to the response.
     */
    private static final String HTTP_METHOD = "$httpMethod";

    @Override
    public boolean process(ProtocolState state) throws IOException, AccessException {
        // Delegates to the parent. Both catch blocks rethrow the same exception object, so callers
        // see exactly what super.process throws.
        try {
            return super.process(state);
        } catch (AccessException ae) {
            throw ae;
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Returns null when getRADName rejects the path segment or when the node found is not a V2
     * descriptor. getMatchingResources treats null as no descriptor and returns null itself.
     */
    @Override
    protected NSRESTV2Descriptor getRAD(ProtocolState state) {
        // Example: "rad/api:orders/items/7" becomes "/api:orders/items/7", and getRADName then
        // picks "api:orders".
        String requestURLWithoutDirective = removeDirectiveFromUrl(state.getReqUrl());
        NSNode node = Namespace.current().getNode(getRADName(requestURLWithoutDirective));
        if (node == null || !(node instanceof NSRESTV2Descriptor)) {
            return null;
        }
        return (NSRESTV2Descriptor) node;
    }

    /**
     * Converts in three passes. Body parameters are converted before super.massageInput runs, so
     * the parent already sees typed body fields. Header values are copied after it. Non-body
     * parameters are converted last, so they act on whatever the parent has added to the input.
     */
    @Override
    public Values massageInput(Values input, NSName svcName, ProtocolState state, ContentHandler cHandler) throws NotFoundException, MethodNotAllowedException {
        // A null pipeline is replaced so that formatData and the cursor calls below always have a
        // target.
        if (input == null) {
            input = new Values();
        }
        NSRESTV2Descriptor rad = getRAD(state);

        // Returns null when no operation matched the path and method, and then no typed conversion
        // takes place. A null descriptor also leads to null here, because matching stops early.
        RESTOperation operation = getRestOperationFromRAD(rad, state);
        if (operation != null) {
            Map<String, RESTParam> parameters = operation.getParameters();
            for (Map.Entry<String, RESTParam> params : parameters.entrySet()) {
                // Only BODY parameters are handled in this pass. Their declared fields are looked
                // for at the top level of the input.
                if (params.getValue().getSource() == RESTParamSourceType.BODY) {
                    RESTParam param = params.getValue();
                    if (!Strings.isEmpty(param.getReferenceDefinition())) {
                        // The referenced definition name must exist in the descriptor's
                        // definitions, because the result is dereferenced on the next line.
                        RESTDefinition responseDef = rad.getRESTDefinitions().get(param.getReferenceDefinition());
                        Map<String, RESTParam> inParameters = responseDef.getParameters();
                        formatData(input, inParameters, rad.getRESTDefinitions(), true);
                    } else if (param.getNestedProperties() != null) {
                        formatData(input, param.getNestedProperties(), rad.getRESTDefinitions(), true);
                    }
                }
            }
        }
        input = super.massageInput(input, svcName, state, cHandler);
        // Header parameter names come from a fresh match of the operation. Each value is read as
        // text from the request header field and stored under the parameter's name.
        List<String> params = getRequestHeaderParams(state);
        if (params != null) {
            for (String param : params) {
                String paramVal = state.getRequestFieldValue(param);
                input.put(param, paramVal);
            }
        }
        if (operation != null) {
            for (Map.Entry<String, RESTParam> paramEntry : operation.getParameters().entrySet()) {
                // Path, query and header parameters are converted only when a key for them is
                // present. An absent optional parameter is left out rather than set to null.
                if (paramEntry.getValue().getSource() != RESTParamSourceType.BODY) {
                    RESTParam param = paramEntry.getValue();
                    IDataCursor idc = input.getCursor();
                    // Presence is tested with the map key, but formatParameterData looks up
                    // param.getName(), so the key and the name are expected to match.
                    if (idc.first(paramEntry.getKey()))
                        formatParameterData(input, param, true);
                    // Releases the cursor that was opened for this one presence check.
                    idc.destroy();
                }
            }
        }
        return input;
    }

    /**
     * Converts one named value in place according to the parameter's declared type. Types without
     * a branch, such as OBJECT and REFERENCE, pass through unchanged. A non-array value is turned
     * into text and parsed. For an array parameter, delimited text is split with the collection
     * format's value, which String.split reads as a regular expression. Parse failures such as
     * NumberFormatException or DateTimeParseException propagate to the caller.
     */
    private void formatParameterData(IData input, RESTParam param, boolean isInput) {
        if (!isInput) {
            // The response direction only reformats dates, so it is handled separately.
            formatResponse(input, param);
            return;
        }
        IDataCursor idc = input.getCursor();
        // The cursor is placed on the parameter's own name, and the value is read from that
        // position.
        idc.first(param.getName());
        Object value = idc.getValue();
        if (value != null) {
            if (param.getType() == RESTParamType.STRING) {
                if (param.isArray()) {
                    // A value that already arrives as an array is kept as it is for STRING.
                    if (value.getClass().isArray()) {
                        idc.setValue(value);
                    } else {
                        // Example: with a collection format value of "," the text "a,b" becomes
                        // {"a","b"}.
                        idc.setValue(value.toString().split(param.getCollectionFormat().getValue()));
                    }
                } else
                    idc.setValue(value.toString());
            } else if (param.getType() == RESTParamType.BOOLEAN) {
                if (param.isArray()) {
                    if (value.getClass().isArray())
                        idc.setValue(value);
                    else {
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        Boolean[] boolArr = new Boolean[0];
                        // Boolean.valueOf yields true only for "true" in any letter case. "yes" or
                        // "1" becomes false.
                        boolArr = Arrays.stream(arr).map(s -> Boolean.valueOf(s)).collect(Collectors.toList()).toArray(boolArr);
                        idc.setValue(boolArr);
                    }
                } else {
                    idc.setValue(Boolean.valueOf(value.toString()));
                }
            } else if (param.getType() == RESTParamType.DATE_TIME) {
                if (param.isArray()) {
                    if (value.getClass().isArray()) {
                        Date[] dateArr = new Date[0];
                        // An array value here must be a String[]. Each element is parsed as an
                        // offset date-time, and any other array type fails the cast.
                        dateArr = Arrays.stream((String[]) value).map(s -> stringToDate(s, false))
                                .collect(Collectors.toList()).toArray(dateArr);
                        idc.setValue(dateArr);
                    } else {
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        Date[] dateArr = new Date[0];
                        dateArr = Arrays.stream(arr).map(s -> stringToDate(s, false))
                                .collect(Collectors.toList()).toArray(dateArr);
                        idc.setValue(dateArr);
                    }
                } else {
                    // isInput is true at this point because the false case returned at the top, so
                    // the value is parsed into a Date.
                    if (isInput)
                        idc.setValue(stringToDate(value.toString(), false));
                    else
                        idc.setValue(dateToString((Date) value, false));
                }
            } else if (param.getType() == RESTParamType.DATE) {
                if (param.isArray()) {
                    if (value.getClass().isArray()) {
                        Date[] dateArr = new Date[0];
                        // Elements are parsed as local dates and taken as midnight in the system
                        // default zone.
                        dateArr = Arrays.stream((String[]) value).map(s -> stringToDate(s, true))
                                .collect(Collectors.toList()).toArray(dateArr);
                        idc.setValue(dateArr);
                    } else {
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        Date[] dateArr = new Date[0];
                        dateArr = Arrays.stream(arr).map(s -> stringToDate(s, true))
                                .collect(Collectors.toList()).toArray(dateArr);
                        idc.setValue(dateArr);
                    }
                } else {
                    if (isInput)
                        idc.setValue(stringToDate(value.toString(), true));
                    else
                        idc.setValue(dateToString((Date) value, true));
                }
            } else if (param.getType() == RESTParamType.DECIMAL) {
                // Numeric arrays that already arrive as arrays are kept without checking their
                // element type.
                if (param.isArray()) {
                    if (value.getClass().isArray()) {
                        idc.setValue(value);
                    } else {
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        BigDecimal[] decimalArr = new BigDecimal[0];
                        decimalArr = Arrays.stream(arr).map(s -> new BigDecimal(s)).collect(Collectors.toList()).toArray(decimalArr);
                        idc.setValue(decimalArr);
                    }
                } else {
                    // The text is parsed exactly. For example, "1.50" keeps a scale of 2, and
                    // surrounding spaces cause a NumberFormatException.
                    idc.setValue(new BigDecimal(value.toString()));
                }
            } else if (param.getType() == RESTParamType.DOUBLE) {
                if (param.isArray()) {
                    if (value.getClass().isArray()) {
                        idc.setValue(value);
                    } else {
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        Double[] doubleArr = new Double[0];
                        doubleArr = Arrays.stream(arr).map(s -> Double.valueOf(s)).collect(Collectors.toList()).toArray(doubleArr);
                        idc.setValue(doubleArr);
                    }
                } else {
                    idc.setValue(Double.valueOf(value.toString()));
                }
            } else if (param.getType() == RESTParamType.FLOAT) {
                if (param.isArray()) {
                    if (value.getClass().isArray()) {
                        idc.setValue(value);
                    } else {
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        Float[] typeArr = new Float[0];
                        typeArr = Arrays.stream(arr).map(s -> Float.valueOf(s)).collect(Collectors.toList()).toArray(typeArr);
                        idc.setValue(typeArr);
                    }
                } else {
                    idc.setValue(Float.valueOf(value.toString()));
                }
            } else if (param.getType() == RESTParamType.INTEGER) {
                if (param.isArray()) {
                    if (value.getClass().isArray()) {
                        idc.setValue(value);
                    } else {
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        Integer[] intArr = new Integer[0];
                        intArr = Arrays.stream(arr).map(s -> Integer.valueOf(s)).collect(Collectors.toList()).toArray(intArr);
                        idc.setValue(intArr);
                    }
                } else {
                    // Text outside the int range, for example "2147483648", throws
                    // NumberFormatException rather than wrapping around.
                    idc.setValue(Integer.valueOf(value.toString()));
                }
            } else if (param.getType() == RESTParamType.LONG) {
                if (param.isArray()) {
                    if (value.getClass().isArray()) {
                        idc.setValue(value);
                    } else {
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        Long[] typeArr = new Long[0];
                        typeArr = Arrays.stream(arr).map(s -> Long.valueOf(s)).collect(Collectors.toList()).toArray(typeArr);
                        idc.setValue(typeArr);
                    }
                } else {
                    // Long.valueOf accepts an optional sign and decimal digits only. Grouping
                    // separators are rejected.
                    idc.setValue(Long.valueOf(value.toString()));
                }
            }
        }
        idc.destroy();
    }

    /**
     * Response side: only DATE and DATE_TIME values change. A single Date becomes ISO text in the
     * default zone, and so do the Dates of an array. Text arrays and delimited text are parsed into
     * Date.
     */
    private void formatResponse(IData input, RESTParam param) {
        IDataCursor idc = input.getCursor();
        idc.first(param.getName());
        Object value = idc.getValue();
        if (value != null) {
            if (param.getType() == RESTParamType.DATE_TIME) {
                if (param.isArray()) {
                    // String[] is tested before the general array case, so a text array becomes
                    // Date[], while other arrays go to formatDate.
                    if (value instanceof String[]) {
                        Date[] dateArr = new Date[0];
                        dateArr = Arrays.stream((String[]) value).map(s -> stringToDate(s, false))
                                .collect(Collectors.toList()).toArray(dateArr);
                        idc.setValue(dateArr);
                    } else if (value.getClass().isArray()) {
                        // With isInput false, formatDate turns each Date element into text.
                        formatDate(idc, false, false);
                    } else {
                        // Example: with the collection format value ",", two offset timestamps
                        // joined by a comma become a Date[] of length 2.
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        Date[] dateArr = new Date[0];
                        dateArr = Arrays.stream(arr).map(s -> stringToDate(s, false))
                                .collect(Collectors.toList()).toArray(dateArr);
                        idc.setValue(dateArr);
                    }
                } else {
                    // A single response value must already be a Date, because any other type fails
                    // this cast.
                    idc.setValue(dateToString((Date) value, false));
                }
            } else if (param.getType() == RESTParamType.DATE) {
                if (param.isArray()) {
                    if (value instanceof String[]) {
                        Date[] dateArr = new Date[0];
                        dateArr = Arrays.stream((String[]) value).map(s -> stringToDate(s, true))
                                .collect(Collectors.toList()).toArray(dateArr);
                        idc.setValue(dateArr);
                    } else if (value.getClass().isArray()) {
                        formatDate(idc, false, true);
                    } else {
                        String[] arr = value.toString().split(param.getCollectionFormat().getValue());
                        Date[] dateArr = new Date[0];
                        dateArr = Arrays.stream(arr).map(s -> stringToDate(s, true))
                                .collect(Collectors.toList()).toArray(dateArr);
                        idc.setValue(dateArr);
                    }
                } else {
                    idc.setValue(dateToString((Date) value, true));
                }
            }
        }
        idc.destroy();
    }

    /**
     * Gives the name of the definition that a BODY response parameter refers to, or null.
     * massageOutput uses this name as the wrapper key for XML responses. Example: a response that
     * refers to a definition whose name is "Order" leads to the output being wrapped as Order →
     * out.
     */
    protected String getResponseParamName(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
        String paramName = null;
        NSRESTV2Descriptor node = getRAD(state);

        RESTOperation operation = getRestOperationFromRAD(node, state);
        if (operation != null) {
            RESTParam param = operation.getResponseParam();
            String defName = null;
            // Non-body responses and responses with no declared parameter leave the name null.
            if (param != null && param.getSource() == RESTParamSourceType.BODY) {
                defName = param.getReferenceDefinition();
                Map<String, RESTDefinition> definitions = node.getRESTDefinitions();
                if (definitions != null) {
                    RESTDefinition definition = definitions.get(defName);
                    if (definition != null) {
                        paramName = definition.getName();
                    }
                }
            }
        }
        return paramName;
    }

    /**
     * Finds the declared operation for this request. It matches the request to a resource
     * operation, uses that operation's URL template to find the descriptor's path entry, and
     * returns the first resource on that path that defines the request's HTTP method.
     */
    public RESTOperation getRestOperationFromRAD(NSRESTV2Descriptor node, ProtocolState state)
            throws NotFoundException, MethodNotAllowedException {
        HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
        // When the descriptor is null this returns null, because matching stops early, so the node
        // is not dereferenced in that case.
        ResourceOperation opr = getResourceNameFromRAD(state);
        if (opr != null) {
            String template = opr.getUrlTemplate();

            Map<String, RestPath> paths = node.getRestPaths();
            RestPath path = paths.get(template);
            // Path keys may be stored with a trailing slash. For example, the template
            // "/orders/{id}" is also tried as "/orders/{id}/". One of the two keys must exist for
            // the next line to work.
            if (path == null) {
                path = paths.get(template + "/");
            }
            Collection<RESTResource> resources = path.getRestResources();
            // If several resources on the path define the same method, the first one in the
            // collection's order wins.
            for (RESTResource resource : resources) {
                if (resource.getOperation(method.getName()) != null) {
                    return resource.getOperation(method.getName());
                }
            }

        }
        return null;
    }

    /**
     * Never returns null. The result is an empty list when no operation matches or no HEADER
     * parameter is declared.
     */
    protected List<String> getRequestHeaderParams(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
        List<String> headerParams = new ArrayList<>();
        NSRESTV2Descriptor node = getRAD(state);
        RESTOperation operation = getRestOperationFromRAD(node, state);
        if (operation != null) {
            Map<String, RESTParam> params = operation.getParameters();
            for (Map.Entry<String, RESTParam> paramEntry : params.entrySet()) {
                RESTParam param = paramEntry.getValue();
                // Null entries in the parameter map are skipped.
                if (param != null && param.getSource() == RESTParamSourceType.HEADER) {
                    headerParams.add(param.getName());
                }
            }
        }
        return headerParams;
    }

    /**
     * Accepts a URL either with the leading slash ("/api:orders/x") or with the directive still
     * attached ("rad/api:orders/x"), because in both forms the descriptor name sits at index 1 of
     * the split. Returns null for an invalid name, a missing node or a node that is not a REST
     * descriptor.
     */
    private String getRADName(String requestURLWithoutDirective) {
        String[] pathParams = requestURLWithoutDirective.split("/");
        String nodeName = null;
        // A path with no second segment, such as "" (which splits to one element), falls through
        // and returns null.
        if (pathParams != null && pathParams.length >= 2) {
            nodeName = pathParams[1];
            // validateName returns text describing a problem, so any non-empty result means the
            // segment is not a valid name.
            if (!StringUtils.isEmpty(NSName.validateName(nodeName))
                    || !Namespace.current().nodeExists(NSName.create(nodeName))
                    || !(Namespace.current().getNode(nodeName) instanceof NSRESTDescriptor)) {
                return null;
            }
        }

        return nodeName;
    }

    /**
     * Turns no match into NotFoundException. This covers a missing descriptor as well as a path
     * that matches no operation with an allowed method.
     */
    @Override
    public ResourceOperation getMatchingResource(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
        ResourceOperation operation = getResourceNameFromRAD(state);
        if (operation == null)
            throw new NotFoundException();
        return operation;
    }

    @Override
    protected NSName getMatchingService(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
        // The swagger case is checked first, so a descriptor root with a json or yaml query needs
        // no resource match.
        NSName service = getSwaggerServiceName(state);
        if (service != null)
            return service;

        ResourceOperation operation = getMatchingResource(state);
        return NSName.create(operation.getServiceName());
    }

    /**
     * Applies only when nothing follows the descriptor name, either empty or "/", the query equals
     * the JSON or YAML format value exactly, and the descriptor exists. Any other query value
     * yields null, and the request is then routed as an ordinary resource call.
     */
    private NSName getSwaggerServiceName(ProtocolState state) {
        String requestURLWithoutDirective = removeDirectiveFromUrl(state.getReqUrl());
        String requestURLWithoutNSName = removeNsNameFromUrl(requestURLWithoutDirective);
        if (StringUtils.isEmpty(requestURLWithoutNSName) || StringUtils.equals(requestURLWithoutNSName, "/")) {
            String urlQuery = state.getUrlQuery();
            if (StringUtils.isNotEmpty(urlQuery)) {
                SwaggerFormat swaggerFormat = null;
                if (urlQuery.equals(SwaggerFormat.JSON.getValue())) {
                    swaggerFormat = SwaggerFormat.JSON;
                } else if (urlQuery.equals(SwaggerFormat.YAML.getValue())) {
                    swaggerFormat = SwaggerFormat.YAML;
                }
                if (swaggerFormat != null) {
                    // The node is looked up by the name that getRADName validated as a REST
                    // descriptor, and a null result means no swagger routing.
                    NSRESTDescriptor rad = (NSRESTDescriptor) Namespace.current()
                            .getNode(getRADName(requestURLWithoutDirective));
                    if (rad != null) {
                        return NSName.create(SWAGGER_DOC_SERVICE);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected Map<String, String> getURLParameters(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
        Map<String, String> paramMap = new HashMap<>();
        // For a swagger request the only URL parameter is radName, which carries the descriptor
        // name that the doc service needs.
        if (getSwaggerServiceName(state) != null) {
            String radName = getRADName(removeDirectiveFromUrl(state.getReqUrl()));
            paramMap.put("radName", radName);
            return paramMap;
        }
        ResourceOperation operation = getMatchingResource(state);
        // The same regular expression is matched against the request path and against the URL
        // template. Capture group i of the template yields a "{name}" placeholder, and group i of
        // the request gives its value.
        Pattern pattern = operation.getPattern();
        String requestURL = removeDirectiveFromUrl(state.getReqUrl());
        requestURL = removeNsNameFromUrl(requestURL);
        requestURL = removeEndSlash(requestURL);
        String urlString = requestURL;
        // A pattern stored without a leading slash is matched against the path minus its first
        // character, so that both line up. getMatchingResources instead prefixes a slash to the
        // pattern.
        if (!pattern.pattern().startsWith("/"))
            urlString = urlString.substring(1);
        Matcher urlMatcher = pattern.matcher(urlString);
        Matcher templateMatcher = pattern.matcher(operation.getUrlTemplate());

        // If either side fails to match, the map stays empty rather than raising an error.
        if (urlMatcher.matches() && templateMatcher.matches()) {
            int count = urlMatcher.groupCount();
            for (int i = 1; i <= count; ++i) {
                String param = templateMatcher.group(i);
                // Example: template group "{id}" with request group "7" gives the entry id → "7".
                // The name is the text between the first '{' and the last '}'.
                paramMap.put(param.substring(param.indexOf('{') + 1, param.lastIndexOf('}')),
                        percentDecodeAsNeeded(urlMatcher.group(i)));
            }
        }
        return paramMap;
    }

    /**
     * Collects every operation whose pattern matches the path after the descriptor name, keyed by
     * operation in the order found. That order feeds the best-match choice in
     * getResourceNameFromRAD. Returns null when there is no descriptor. A path match whose method
     * is not allowed sets invalidMethod instead of adding an entry.
     */
    @Override
    public Map<ResourceOperation, Matcher> getMatchingResources(ProtocolState state, MutableBoolean invalidMethod)
            throws NotFoundException {
        String reqURL = removeDirectiveFromUrl(state.getReqUrl());
        HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());

        String[] pathParams = reqURL.split("/");
        if (pathParams != null && pathParams.length >= 2) {
            String nodeName = pathParams[1];
            if (StringUtils.isNotEmpty(nodeName)) {
                HTTPInvokeHandler httpInvokeHandler = new HTTPInvokeHandler();

                // When the static refresh flag is set, the node named by the second segment is
                // refreshed through HTTPInvokeHandler before the lookup. Either failure is
                // reported as NotFoundException.
                if (HTTPInvokeHandler.updateFromGitForILive) {
                    try {
                        httpInvokeHandler.updateFromGit(state, null, NSName.create(nodeName));
                    } catch (UnknownServiceException | IOException e) {
                        throw new NotFoundException();
                    }
                }
            }
        }

        NSRESTV2Descriptor rad = getRAD(state);
        if (rad == null)
            return null;

        // Example: "/api:orders/items/" becomes "/items/" after the descriptor name is removed,
        // and removeEndSlash is then applied.
        String requestURL = reqURL.substring(reqURL.indexOf('/'));
        requestURL = removeNsNameFromUrl(requestURL);
        requestURL = removeEndSlash(requestURL);
        Collection<String> resourceNodeNames = rad.getResourceNodeNSNames();
        // If the descriptor lists no resource node names, distinct names are taken from its
        // resource list instead.
        if (resourceNodeNames == null || resourceNodeNames.isEmpty()) {
            resourceNodeNames = rad.getResourcesAsList().stream().map(x -> x.getNsName()).distinct()
                    .collect(Collectors.toList());
        }
        Map<ResourceOperation, Matcher> matchedOprs = new LinkedHashMap<>();
        for (String resourceNodeName : resourceNodeNames) {
            // Each named node must be a REST resource node, because the cast fails otherwise. A
            // missing node is skipped.
            NSRESTResource restV2Node = (NSRESTResource) Namespace.current().getNode(resourceNodeName);
            if (restV2Node != null) {
                com.wm.lang.ns.rest.RESTResource resource = restV2Node.getResource();
                if (resource != null && resource.getOperations() != null && !resource.getOperations().isEmpty()) {
                    for (ResourceOperation opr : resource.getOperations()) {
                        Pattern pattern = opr.getPattern();
                        // A leading slash is added when needed so that the pattern lines up with
                        // requestURL, which starts with "/". The pattern is compiled again on
                        // every call.
                        String patternString = (pattern.pattern().startsWith("/") ? "" : "/") + pattern.pattern();
                        Pattern newPattern = Pattern.compile(patternString);
                        Matcher matcher = newPattern.matcher(requestURL);
                        if (matcher.matches()) {
                            Set<HTTPMethod> methods = opr.getHttpMethods();
                            // HEAD never matches. OPTIONS matches any operation whose path
                            // matches, whatever methods it declares. Every other method must be
                            // declared by the operation.
                            if (!method.equals(HTTPMethod.HEAD)
                                    && (method.equals(HTTPMethod.OPTIONS) || methods.contains(method))) {
                                matchedOprs.put(opr, matcher);
                            } else
                                invalidMethod.setTrue();
                        }
                    }
                }
            }
        }
        return matchedOprs;
    }

    /**
     * Returns null only when there is no descriptor. MethodNotAllowedException is thrown only when
     * no operation matched but at least one path matched with a method that is not allowed. An
     * empty match without that flag returns null.
     */
    private ResourceOperation getResourceNameFromRAD(ProtocolState state) throws NotFoundException, MethodNotAllowedException {
        MutableBoolean invalidMethod = new MutableBoolean(false);
        Map<ResourceOperation, Matcher> matchedOprs = getMatchingResources(state, invalidMethod);
        if (matchedOprs == null)
            return null;

        if (matchedOprs.isEmpty() && invalidMethod.booleanValue())
            throw new MethodNotAllowedException();

        ResourceOperation selectedOpr = null;
        Map.Entry<ResourceOperation, Matcher> bestMatch = null;
        // The first entry becomes the candidate. After that, a result of -1 keeps the current
        // best, and any other value switches to the newer entry.
        for (Map.Entry<ResourceOperation, Matcher> opr : matchedOprs.entrySet()) {
            if (bestMatch == null) {
                bestMatch = opr;
                selectedOpr = bestMatch.getKey();
            } else {
                // sortMatcher compares the entry held in bestMatch with the next match. When only
                // one operation matched, it is returned without any comparison.
                if (sortMatcher(bestMatch, opr) == -1) {
                    selectedOpr = bestMatch.getKey();
                } else {
                    bestMatch = opr;
                    selectedOpr = opr.getKey();
                }
            }
        }
        return selectedOpr;
    }

    /**
     * Drops the leading character and the first path segment. Example: "/api:orders/items/7" gives
     * "/items/7", "/api:orders" gives "/", and null or "" gives "". The first character is assumed
     * to be "/".
     */
    @Override
    public String removeNsNameFromUrl(String reqUrl) {
        if (StringUtils.isEmpty(reqUrl))
            return "";
        String strippedReqUrl = reqUrl.substring(1);
        if (strippedReqUrl.indexOf('/') == -1)
            return "/";
        return strippedReqUrl.substring(strippedReqUrl.indexOf('/'));
    }

    /**
     * Keeps everything from the first "/", so "rad/api:orders/items" gives "/api:orders/items". A
     * URL without any "/" gives "". A null URL throws.
     */
    @Override
    public String removeDirectiveFromUrl(String requestURL) {
        if (requestURL.indexOf('/') == -1)
            return "";
        return requestURL.substring(requestURL.indexOf('/'));
    }

    /**
     * Reshapes the service output in order. It removes $httpMethod, replaces the output with a
     * swagger-generated response where one exists, builds a JSON:API response or extracts the
     * output signature, optionally wraps XML output, and finally turns Dates into text according
     * to the response definition.
     */
    @Override
    public Values massageOutput(Values out, NSName svcName, ProtocolState state)
            throws NotFoundException, MethodNotAllowedException, AccessException {

        IDataCursor cursor = out.getCursor();
        IDataUtil.remove(cursor, HTTP_METHOD);

        BaseService service = Namespace.getService(svcName);
        String requestURL = removeDirectiveFromUrl(state.getReqUrl());
        NSNode nsNode = null;
        String[] pathParams = requestURL.split("/");
        // The descriptor node is resolved only when the second segment is a valid name containing
        // ':' after its first character. Otherwise nsNode stays null, and the swagger and
        // XML-wrapping blocks are skipped.
        if (pathParams != null && pathParams.length >= 2 && StringUtils.isEmpty(NSName.validateName(pathParams[1])) && pathParams[1].indexOf(':') > 0) {
            nsNode = Namespace.current().getNode(pathParams[1]);

            if (nsNode == null || !(nsNode instanceof NSRESTDescriptor)) {
                throw new NotFoundException();
            }

        }

        // For descriptors whose source is "swagger", a _generatedResponse value is removed and its
        // content is written into the output with putData. When removeInputFromResponse is set, it
        // goes into a fresh pipeline.
        if (nsNode instanceof NSRESTV2Descriptor && "swagger".equals(((NSRESTV2Descriptor)nsNode).getRadSource())) {
            if (IDataUtil.get(cursor, "_generatedResponse") != null) {
                Object obj = IDataUtil.get(cursor, "_generatedResponse");
                IDataUtil.remove(cursor, "_generatedResponse");
                if (removeInputFromResponse) {
                    out = new Values();
                }
                putData(obj, out.getCursor());
            } else {
                if (removeInputFromResponse) {
                    out = new Values();
                }
            }
        }

        // JSON:API responses are built by buildJSONAPIResponse and return without the date
        // formatting below.
        if (isJSONAPIRequestType(state))
            out = buildJSONAPIResponse(state, out);
        else {
            // Services with no origin URI have their output replaced by
            // extractOutputSigFromIpieline when the flag is set.
            if (service.getOriginURI() == null && removeInputFromResponse) {
                out = extractOutputSigFromIpieline(svcName, out);
            }

            if (isNewXMLCodderEnabled && isXMLResponseType(state)) {
                NSRESTV2Descriptor rad = (NSRESTV2Descriptor) nsNode;
                if (rad != null) {
                    // Wrapping happens when the descriptor asks for a root element, came from a
                    // swagger URL, or the service's root element is generated. It also needs a
                    // definition name from getResponseParamName.
                    if (rad.isAddRootElementToResponse() || rad.getSwaggerUrl() != null || isRootElementAutoGenerated(svcName)) {
                        String paramName = getResponseParamName(state);
                        if (paramName != null) {
                            IDataMap map = new IDataMap();
                            map.put(paramName, out);
                            out = Values.use(map.getIData());
                        }
                    }
                }
                // The isRestRequest marker is added to every XML response handled by the new
                // coder, wrapped or not.
                out.put("isRestRequest", true);
            }

            // Operation matching runs again here, so the same path and method as the request
            // decide which response definition drives date formatting.
            NSRESTV2Descriptor rad = getRAD(state);
            RESTOperation operation = getRestOperationFromRAD(rad, state);

            if (operation != null) {
                RESTParam responseParam = operation.getResponseParam();
                if (responseParam != null) {
                    if (!Strings.isEmpty(responseParam.getReferenceDefinition())) {
                        RESTDefinition responseDef = rad.getRESTDefinitions().get(responseParam.getReferenceDefinition());
                        Map<String, RESTParam> parameters = responseDef.getParameters();
                        // The response definition name must exist in the map, because it is
                        // dereferenced directly.
                        formatData(out, parameters, rad.getRESTDefinitions(), false);
                    } else if (responseParam.getNestedProperties() != null) {
                        formatData(out, responseParam.getNestedProperties(), rad.getRESTDefinitions(), false);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Walks a pipeline against a parameter map and converts leaf values in place. OBJECT fields
     * recurse into nested IData. REFERENCE fields resolve their definition and recurse into IData
     * or each element of an IData[]. Other fields go to formatParameterData. A null node ends the
     * recursion, for example a null element inside an IData[].
     */
    private void formatData(IData out, Map<String, RESTParam> parameters, Map<String, RESTDefinition> definitions,
                            boolean isInput) {
        if (out == null)
            return;
        for (Map.Entry<String, RESTParam> paramEntry : parameters.entrySet()) {
            // An OBJECT value that is not a single IData, for example an array, is left unchanged.
            if (paramEntry.getValue().getType() == RESTParamType.OBJECT) {
                Map<String, RESTParam> nestedProperties = paramEntry.getValue().getNestedProperties();

                IDataCursor idc = out.getCursor();
                if (idc.first(paramEntry.getKey())) {

                    Object values = idc.getValue();
                    if (values instanceof IData) {
                        formatData((IData) values, nestedProperties, definitions, isInput);
                    }
                }
                idc.destroy();

            } else if (paramEntry.getValue().getType() == RESTParamType.REFERENCE) {
                // The referenced definition must exist, because its parameters are read without a
                // null check.
                RESTDefinition nestedRef = definitions.get(paramEntry.getValue().getReferenceDefinition());
                Map<String, RESTParam> nestedParameters = nestedRef.getParameters();
                IDataCursor idc = out.getCursor();
                if (idc.first(paramEntry.getKey())) {
                    Object values = idc.getValue();
                    if (values instanceof IData) {
                        formatData((IData) values, nestedParameters, definitions, isInput);
                    } else if (values instanceof IData[]) {
                        for (IData data : (IData[]) values) {
                            formatData(data, nestedParameters, definitions, isInput);
                        }
                    } else {
                        // A reference key holding anything other than IData or IData[] is set to
                        // null. For example, a plain string under a reference field is removed
                        // from the output.
                        idc.setValue(null);
                    }
                } else if (idc.first("$rootArray")) {
                    Object values = idc.getValue();
                    if (values instanceof IData[]) {
                        for (IData data : (IData[]) values) {
                            formatData(data, parameters, definitions, isInput);
                        }
                    }
                    // Each element was formatted by all parameters, so the root array is done.
                    idc.destroy();
                    return;
                } else {
                    // This changes nothing for a REFERENCE-typed parameter, because neither
                    // converter has a branch for that type.
                    formatParameterData(out, paramEntry.getValue(), isInput);
                }
                idc.destroy();
            } else {
                IDataCursor idc = out.getCursor();
                if (idc.first(paramEntry.getKey())) {
                    // A scalar or array field that is present is converted according to its
                    // declared type and the direction.
                    formatParameterData(out, paramEntry.getValue(), isInput);
                } else if (idc.first("$rootArray")) {
                    Object values = idc.getValue();
                    if (values instanceof IData[]) {
                        for (IData data : (IData[]) values) {
                            formatData(data, parameters, definitions, isInput);
                        }
                    }
                    // Each element was formatted by all parameters, so the root array is done.
                    idc.destroy();
                    return;
                }
                idc.destroy();
            }
        }
    }

    /**
     * Converts the value under the cursor. On input, a String or String[] becomes Date or Date[].
     * On output, a Date, Date[] or Object[] becomes text. Other value types are left as they are.
     */
    private void formatDate(IDataCursor idc, boolean isInput, boolean isDate) {
        Object date = idc.getValue();
        if (isInput) {

            if (date instanceof String) {
                idc.setValue(stringToDate((String) date, isDate));
            } else if (date instanceof String[]) {
                Date[] dateArr = new Date[((String[]) date).length];
                int i = 0;
                for (String dateStr : (String[]) date) {
                    dateArr[i++] = stringToDate(dateStr, isDate);
                }
                idc.setValue(dateArr);
            }
        } else {
            if (date instanceof Date) {
                idc.setValue(dateToString((Date) date, isDate));
            } else if (date instanceof Date[]) {
                String[] dateString = new String[((Date[]) date).length];
                int i = 0;
                for (Date iDate : (Date[]) date) {
                    dateString[i++] = dateToString(iDate, isDate);
                }
                idc.setValue(dateString);
            } else if (date instanceof Object[]) {
                String[] dateString = new String[((Object[]) date).length];
                int i = 0;
                for (Object iDate : (Object[]) date) {
                    // Non-Date elements are skipped without advancing i, so converted strings are
                    // packed at the front and trailing slots stay null. Example: {d1, "x", d2}
                    // becomes {s1, s2, null}.
                    if (iDate instanceof Date)
                        dateString[i++] = dateToString((Date) iDate, isDate);
                }
                idc.setValue(dateString);
            }
        }
    }

    /**
     * Renders in the system default zone. A date gives ISO yyyy-MM-dd. A date-time gives a local
     * date-time with no offset, and the seconds are omitted when they and the nanoseconds are
     * zero. Text without an offset is not accepted by stringToDate when isDate is false.
     */
    public static String dateToString(Date date, boolean isDate) {
        if (isDate)
            return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
        else
            return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().toString();
    }

    /**
     * Parses strictly with ISO formatters and throws DateTimeParseException on anything else.
     */
    public static Date stringToDate(String date, boolean isDate) {
        if (isDate) {
            // A date-only value is read as ISO yyyy-MM-dd and mapped to midnight in the system
            // default zone, so the resulting instant depends on the server's zone.
            LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);
            return Date.from(Instant.from(localDate.atStartOfDay(ZoneId.systemDefault())));
        } else {
            // The text must carry an offset, which gives the instant.
            return Date.from(OffsetDateTime.parse(date, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        }
    }

    /**
     * Returns the first resource node that has an operation matching the path and explicitly
     * declaring the method. Both HEAD and OPTIONS are excluded here. Returns null when nothing
     * matches or the descriptor is missing.
     */
    @Override
    protected NSRESTResource getResourceNode(String requestURLWithDirective, HTTPMethod method) {
        NSRESTResource restResource = null;
        // getRADName also works on the form that still holds the directive, because the descriptor
        // name is still at index 1. The node must be a V2 descriptor, or the cast fails.
        NSRESTV2Descriptor rad = (NSRESTV2Descriptor) Namespace.current()
                .getNode(getRADName(requestURLWithDirective));
        if (rad == null)
            return null;
        // Drops the directive by keeping everything from the first "/".
        String requestURL = requestURLWithDirective.substring(requestURLWithDirective.indexOf('/'));
        requestURL = removeNsNameFromUrl(requestURL);
        requestURL = removeEndSlash(requestURL);
        Set<String> resourceNodeNames = rad.getResourceNodeNSNames();
        if (resourceNodeNames == null || resourceNodeNames.isEmpty()) {
            // Names collected with Collectors.toSet have no defined order, so when several nodes
            // match, which one is returned is not fixed.
            resourceNodeNames = rad.getResourcesAsList().stream().map(x -> x.getNsName()).distinct()
                    .collect(Collectors.toSet());
        }
        for (String resourceNodeName : resourceNodeNames) {
            NSRESTResource restV2Node = (NSRESTResource) Namespace.current().getNode(resourceNodeName);
            if (restV2Node != null) {
                com.wm.lang.ns.rest.RESTResource resource = restV2Node.getResource();
                if (resource != null && resource.getOperations() != null && !resource.getOperations().isEmpty()) {
                    for (ResourceOperation opr : resource.getOperations()) {
                        Pattern pattern = opr.getPattern();
                        String patternString = (pattern.pattern().startsWith("/") ? "" : "/") + pattern.pattern();
                        Pattern newPattern = Pattern.compile(patternString);
                        Matcher matcher = newPattern.matcher(requestURL);
                        if (matcher.matches()) {
                            Set<HTTPMethod> methods = opr.getHttpMethods();
                            // Unlike getMatchingResources, OPTIONS must be treated like any other
                            // method here, and the operation must declare it.
                            if (!method.equals(HTTPMethod.HEAD) && !method.equals(HTTPMethod.OPTIONS)
                                    && methods.contains(method)) {
                                restResource = restV2Node;
                                return restResource;
                            }
                        }
                    }
                }
            }
        }
        return restResource;

    }
}
