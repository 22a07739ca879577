/*
 * Generates a Swagger document for an Integration Server REST descriptor and publishes it to an
 * API portal through APIPortalRestClient. publish resolves the descriptor and reads any portal
 * identifier stored earlier in an apiportal.cnf file in the descriptor's package directory, under
 * the connection's key. It sends both to the client and saves the identifier it returns when that
 * is new or changed. Failures in that sequence are logged with the descriptor name and host and
 * reported as false.
 */
package com.zallador.is.metadata.apiportal.publish;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.api.exception.InvalidNamespaceException;
import com.zallador.is.metadata.api.publish.APIPublisher;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;
import com.zallador.is.rest.SwaggerRESTDescriptorGenerator;
import com.wm.app.b2b.server.PackageFS;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * The Class provides  Swagger descriptors for the REST 
 * descriptors defined in an IS package and pushes them 
 * to the API Portal.
 * 
 */
public class RSDPublisherImpl implements APIPublisher {
	/**
	 * Portal connection; its key names the entry in apiportal.cnf, so each portal connection keeps
	 * its own identifier per descriptor.
	 */
	private APIConnection connection;

	/**
	 * Instantiates a new API publisher impl.
	 *
	 * @param apiConnection the API connection
	 */
	public RSDPublisherImpl(APIConnection apiConnection) {
		connection = apiConnection;
	}

	/**
	 * Publish.
	 *
	 * @param rsdName the rsd name
	 * @param type the type
	 * @return true, if successful
	 */
	@Override
	public boolean publish(final String rsdName, final String type) {
		try {
			// Throws InvalidNamespaceException if the name is not a REST descriptor, which ends in
			// false below.
			NSRESTDescriptor rsdNode = getNSRESTDescriptor(rsdName);
			SwaggerRESTDescriptorGenerator generator = new SwaggerRESTDescriptorGenerator(rsdNode);
			String swagger = generator.getRESTDescriptor();
			String apiPortalIdentifier = readIdentifier( rsdName, rsdNode, connection);
			
			APIPortalRestClient client = new APIPortalRestClient(connection, 
										new ByteArrayInputStream(swagger.getBytes()), apiPortalIdentifier, type, rsdName);
			String identifier = client.invoke();
			
			// && binds tighter than ||, so the file is written when nothing was stored or the
			// portal returned a different identifier.
			if (apiPortalIdentifier != null && !apiPortalIdentifier.equals(identifier) || apiPortalIdentifier == null) {
				writeIdentifier(rsdName, rsdNode, connection, identifier);
			}
		} catch(final Exception e){
			APLog.error(APMessageBundle.API_PORTAL_PUBLISH_ERROR, rsdName, connection.getHost(), e);
			return false;
		}
		return true;
	}

	private String readIdentifier(final String rsdName, NSRESTDescriptor rsdNode, APIConnection conn) throws Exception {
		String identifier;
		try {
			final File configFile = getConfigFile(rsdNode, conn);
			IData data = readFile(configFile);
			final IDataCursor dataCursor = data.getCursor();
			// A missing file or key gives null, which publish then treats as a first publish and
			// writes back.
			identifier = IDataUtil.getString(dataCursor, conn.getKey());
			dataCursor.destroy();
		} catch (final Exception e) {
			APLog.error(APMessageBundle.API_PORTAL_CNF_READ_ERROR, rsdName);
			throw e;
		}
		return identifier;
	}
	
	private void writeIdentifier(final String rsdName, NSRESTDescriptor rsdNode, APIConnection conn, String identifier) throws Exception {
		// Resolved outside the try, so path errors skip the write-error log but are still logged
		// by publish.
		final File configFile = getConfigFile(rsdNode, conn);
		try {
			// Read-modify-write keeps entries stored under other connection keys.
			IData data = readFile(configFile);
			final IDataCursor curs = data.getCursor();
			IDataUtil.put(curs, conn.getKey(), identifier);
			curs.destroy();
			final IDataXMLCoder coder = new IDataXMLCoder();
			coder.writeToFile(configFile, data);
			return;
		} catch (final Exception e) {
			APLog.error(APMessageBundle.API_PORTAL_CNF_WRITE_ERROR, rsdName);
			throw e;
		}
	}
	
	@SuppressWarnings("deprecation")
	private File getConfigFile(NSRESTDescriptor rsdNode, APIConnection conn) {
		final com.wm.app.b2b.server.Package pkg = rsdNode.getPackage();
		final PackageFS pkgfs = pkg.getStore();
		File nodeDir = pkgfs.getNodePath(rsdNode.getNSName());
		return new File(nodeDir.getAbsolutePath() + File.separator + "apiportal.cnf");
	}
	
	
	private IData readFile(File file) throws IOException {
		// No file yet means an empty document, so the first read yields no identifier.
		if (!file.exists()) {
			return IDataFactory.create();
		}
		IDataXMLCoder coder = new IDataXMLCoder();
		return coder.readFromFile(file);
	}
	
	private NSRESTDescriptor getNSRESTDescriptor(final String rsdName) throws InvalidNamespaceException {
		NSName nsName = NSName.create(rsdName);
		NSNode node = Namespace.current().getNode(nsName);
		// Rejects missing nodes and other node kinds so the cast below holds.
		if (node == null || !(node instanceof NSRESTDescriptor)) {
			throw new InvalidNamespaceException(this.connection, "API_PORTAL", rsdName);
		}
		return (NSRESTDescriptor) Namespace.current().getNode(nsName);
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.api.publish.APIPublisher#publish(com.zallador.is.metadata.api.beans.APIBean)
	 */
	@Override
	public boolean publish(APIBean apiBean) {
		return false;
	}

}
