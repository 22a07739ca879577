/*
 * Publishes an Integration Server REST or web service descriptor to an API gateway and records the
 * identifier the gateway assigns. The bean-based publish first decides the descriptor kind. It
 * then renders the descriptor as Swagger or WSDL and looks up any identifier already stored in an
 * apigateway.cnf file beside the node in its package. It passes both to APIGatewayRestClient and
 * writes the returned identifier back, keyed by the connection's host. getApiData reuses the same
 * identifier lookup to ask the gateway for each descriptor's API name and version, and the
 * descriptor lookups resolve nodes through Namespace.current().
 */
package com.zallador.is.metadata.apigateway.publish;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.api.exception.InvalidNamespaceException;
import com.zallador.is.metadata.api.publish.APIPublisher;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.zallador.is.rest.SwaggerRESTDescriptorGenerator;
import com.wm.app.b2b.server.PackageFS;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class APIPublisherImpl implements functionality for {@link APIPublisher}
 * 
 *
 */
public class APIPublisherImpl implements APIPublisher {
	/**
	 * Gateway connection used by both publish and getApiData; its host is the key identifiers are
	 * stored under, and its user name and password are reused when probing other hosts in
	 * readIdentifier.
	 */
	private APIConnection connection;

	/**
	 * Instantiates a new API publisher impl.
	 *
	 * @param apiConnection the API connection
	 */
	public APIPublisherImpl(APIConnection apiConnection) {
		connection = apiConnection;
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.api.publish.APIPublisher#publish(com.zallador.is.metadata.api.beans.APIBean)
	 */
	@Override
	public boolean publish(com.zallador.is.metadata.api.beans.APIBean apiBean) {
		try {
			String descriptorString = null;
			
			NSName nsName = NSName.create(apiBean.getDescriptorName());
			
			if (null == nsName) {
				APLog.error(APMessageBundle.API_GATEWAY_INVALID_NAMESPACE, nsName);
				return false;
			}
			// The type must be on the bean before readIdentifier, which picks the node class from
			// it; a missing or unknown node is typed RAD and then fails the REST lookup, so
			// publish returns false.
			apiBean.setType(getDescriptorType(nsName));
			if("RAD".equalsIgnoreCase(apiBean.getType())) {
				descriptorString = getSwaggerString(nsName);
			} else {
				descriptorString = getWSDLString(nsName);
			}
			// Also sets the bean's publisher host when an identifier is found under one of the
			// known hosts, which the check below compares with this connection's host.
			String apiID = readIdentifier(nsName, apiBean, connection);
			
			APIGatewayRestClient client = new APIGatewayRestClient(connection, 
										new ByteArrayInputStream(getBytes(descriptorString)), apiID, apiBean);
			String identifier = client.invoke();
			
			// Write back when nothing was stored, when the gateway returned a different
			// identifier, or when the stored one came from another host; e.g. an identifier found
			// under host A while publishing through host B gets a new entry for host B even if
			// unchanged.
			if ((apiID != null && (!apiID.equals(identifier) || !connection.getHost().equals(apiBean.getPublisherHostPort()))) || apiID == null) {
				// Store the identifier in the config file, keyed by the connection's host
				writeIdentifier(nsName, apiBean.getType(), connection, identifier);
			}
		} catch (final Exception e) {
			// Any failure, from rendering, the config file or the gateway client, becomes false;
			// the helpers log their own errors before rethrowing.
			return false;
		}
		return true;
	}
	
	
	/**
	 * Gets the UTF-8 byte array for the descriptor String.
	 *
	 * @param descriptor the descriptor
	 * @return the bytes
	 */
	public byte[] getBytes(String descriptor) {
		// Null or empty descriptors yield an empty array rather than failing.
		byte[] bytes = new byte[0];
		if(!ValidationsUtil.isNullOREmpty(descriptor)) {
			bytes = descriptor.getBytes(StandardCharsets.UTF_8);
		}
		return bytes;
	}
	
	private NSRESTDescriptor getNSRestDescriptor(final NSName nsName) throws InvalidNamespaceException {
		NSNode node = Namespace.current().getNode(nsName);
		// Rejects a missing node and any node of another kind, so the cast on the return holds.
		if (node == null || !(node instanceof NSRESTDescriptor)) {
			throw new InvalidNamespaceException(this.connection, "API_GATEWAY", nsName.getFullName());
		}
		return (NSRESTDescriptor) Namespace.current().getNode(nsName);
	}
	
	private NSWSDescriptor getNSWSDescriptor(final NSName nsName) throws InvalidNamespaceException {
		NSNode node = Namespace.current().getNode(nsName); 
		if (node == null || !(node instanceof NSWSDescriptor)) {
			throw new InvalidNamespaceException(this.connection, "API_GATEWAY", nsName.getFullName());
		}
		return (NSWSDescriptor) Namespace.current().getNode(nsName);
	}
	
	private String getSwaggerString(final NSName nsName) throws Exception {
		try {
			// Throws InvalidNamespaceException when the name is not a REST descriptor; the catch
			// logs it with the full name and rethrows it.
			NSRESTDescriptor rsdNode = getNSRestDescriptor(nsName);
			SwaggerRESTDescriptorGenerator generator = new SwaggerRESTDescriptorGenerator(rsdNode);
			return generator.getRESTDescriptor();
		} catch(Exception e) {
				APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, nsName.getFullName(), e.getMessage());
				throw e;
		}
	}
	
	private String getWSDLString(final NSName nsName) throws Exception {
		try {
			//Getting NSWSDescriptor Node
			final NSWSDescriptor wsdNode = getNSWSDescriptor(nsName);
			final IData wsdData = wsdNode.getAsData();
			wsdNode.setFromData(wsdData);
			return wsdNode.validateAndReturnWSDL();
		} catch(final Exception e){
				APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, nsName.getFullName(), e.getMessage());
				throw e;
		}
	}
	
	// Method to get config file 'apigateway.cnf' from the IS package
		@SuppressWarnings("deprecation")
		private File getConfigFile(final NSNode node, final String type) {
			File nodeDir =null;
			// The type decides which class node is cast to, so it must match the node's real class
			// or the cast throws ClassCastException.
			if("RAD".equalsIgnoreCase(type)) {
			NSRESTDescriptor rsdNode = (NSRESTDescriptor)node;
			final com.wm.app.b2b.server.Package pkg = rsdNode.getPackage();
			final PackageFS pkgfs = pkg.getStore();
			nodeDir = pkgfs.getNodePath(rsdNode.getNSName());
			} else {
				NSWSDescriptor wsdNode = (NSWSDescriptor)node;
				final com.wm.app.b2b.server.Package pkg = wsdNode.getPackage();
				final PackageFS pkgfs = pkg.getStore();
				nodeDir = pkgfs.getNodePath(wsdNode.getNSName());
			}
			
			// The file sits in the node's own directory, so each descriptor keeps its own
			// identifiers.
			return new File(nodeDir.getAbsolutePath() + File.separator + "apigateway.cnf");
		}
		
		
	
	
	/**
	 * Read IData document from File.
	 *
	 * @param file the file
	 * @return the iData
	 * @throws IOException Signals that an I/O exception has occurred
	 */
	public IData readFile(File file) throws IOException {
		// A missing file reads as an empty document, so the first publish finds no identifier and
		// the later write creates the file.
		if (!file.exists()) {
			return IDataFactory.create();
		}
		final IDataXMLCoder coder = new IDataXMLCoder();
		return coder.readFromFile(file);
	}
	
	// Method to read the 'API Identifier' from 'apigateway.cnf' config file
		private String readIdentifier(final NSName nsName, APIBean bean, APIConnection connection) throws Exception {
			try {
				NSNode nsNode = null;
				if("RAD".equalsIgnoreCase(bean.getType())) {
					nsNode = getNSRestDescriptor(nsName);
				} else {
					nsNode = getNSWSDescriptor(nsName);
				}
				final File configFile = getConfigFile(nsNode, bean.getType());
				IData data = readFile(configFile);
				// Look up the identifier stored for each known host; the first non-empty one wins
				List<String> connectionList = APIGatewayPublishEvent.getConnectionList();
				int size = connectionList.size();
				String identifier = null;
				for(int i=0;i<size;i++) {
					// Only the host differs between probes, and readFromIData keys its lookup on
					// the host alone.
					APIConnection conn = new APIConnection(connection.getUserName(), connection.getPassword(), connectionList.get(i));
					identifier = readFromIData(data, conn);
					if(!ValidationsUtil.isNullOREmpty(identifier)) {
						// Records which host the identifier came from; publish compares it with
						// the current connection's host.
						bean.setPublisherHostPort(connectionList.get(i));
						return identifier;
					}
				}
				// When no host has an entry, the last lookup result is returned, which is null or
				// empty; an empty host list gives null.
				return identifier;
			} catch (final Exception e) {
				APLog.error(APMessageBundle.API_GATEWAY_CNF_READ_ERROR, nsName.getFullName());
				throw e;
			}
		}
		// Method to read 'API Identifier' from IData corresponding to input APIConnection
		public String readFromIData(IData data, APIConnection conn) {
			final IDataCursor dataCursor = data.getCursor();
			// Identifiers are top-level string entries keyed by host, one per gateway host.
			String identifier = IDataUtil.getString(dataCursor, conn.getHost());
			dataCursor.destroy();
			return identifier;
		}

	
		// Method to write the 'API Identifier' to 'apigateway.cnf' config file
		private void writeIdentifier(final NSName nsName, final String type, APIConnection backendConnection, final String identifier) throws Exception {
			try {
				NSNode nsNode = null;
				if("RAD".equalsIgnoreCase(type)) {
					nsNode = getNSRestDescriptor(nsName);
				} else {
					nsNode = getNSWSDescriptor(nsName);
				}
				final File file = getConfigFile(nsNode, type);
				// Reading first keeps entries already stored for other hosts, so only this host's
				// entry changes.
				IData data = readFile(file);
				writeToFile(data, file, backendConnection, identifier);
			} catch (final Exception e) {
				APLog.error(APMessageBundle.API_GATEWAY_CNF_WRITE_ERROR, nsName.getFullName());
				throw e;
			}
		}
		
		// Method to write 'API Identifier' to a File
		public void writeToFile(IData data, File file, APIConnection backendConnection, String identifier) throws IOException {
			final IDataCursor curs = data.getCursor();
			// put replaces an existing value for the same host, so the file holds at most one
			// identifier per host.
			IDataUtil.put(curs, backendConnection.getHost(), identifier);
			curs.destroy();
			final IDataXMLCoder coder = new IDataXMLCoder();
			// The whole document is rewritten each time.
			coder.writeToFile(file, data);	
		}


	@Override
	public boolean publish(String rsdName, String type) {
		return false;
	}

	private String getDescriptorType(NSName nsName) {
		// Defaults to RAD, which also covers a missing node or any other node kind.
		String type = "RAD";
		NSNode node = Namespace.current().getNode(nsName); 
		if (node != null && (node instanceof NSRESTDescriptor)) {
			type = "RAD";
		} else if (node != null && node instanceof NSWSDescriptor) {
			type = "WSD";
		}
		return type;
	}

	public List<APIBean> getApiData(String[] descriptorNames) throws ServiceException {
		List<APIBean> apiBeans = new ArrayList<>();
		APIGatewayRestClient client = new APIGatewayRestClient(connection);
		
		for(String descriptorName : descriptorNames) {
			if(ValidationsUtil.isNullOREmpty(descriptorName)){
				// An empty name aborts the whole call, and beans already built are discarded.
				throw new ServiceException("Illegal argument : descriptor name is a required field.");
			}
			APIBean bean = new APIBean();
			// Blank name and version stay in the bean when the lookup fails, so the caller still
			// gets an entry for that descriptor.
			bean.setApiName("");
			bean.setApiVersion("");
			bean.setDescriptorName(descriptorName);
			
			NSName nsName = NSName.create(descriptorName);
			if (null == nsName) {
				APLog.error(APMessageBundle.API_GATEWAY_INVALID_NAMESPACE, nsName);
			} else {
				try {
					bean.setType(getDescriptorType(nsName));
					
					String identifier = readIdentifier(nsName, bean, connection);
					// On success the bean is replaced by the client's result for this descriptor
					// and identifier.
					bean = client.getApiNameAndVersion(descriptorName, identifier);
				} catch (Exception e) {
					// Failures are logged per descriptor and do not stop the loop.
					APLog.error(APMessageBundle.API_GATEWAY_GET_API_DATA_INTERNAL_ERROR, nsName, e.getMessage());
				}
			}
			apiBeans.add(bean);
		}
		return apiBeans;
	}

}
