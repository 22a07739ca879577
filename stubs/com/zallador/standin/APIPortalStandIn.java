// Stand-in for an API portal.
package com.zallador.standin;

/**
 * Stand-in for an API portal (see {@link APIStoreServer}); APIs under /portal/apis.
 * Usage: APIPortalStandIn [port (5581)] [user:password]
 */
public class APIPortalStandIn {
	public static void main(String[] args) throws Exception {
		APIStoreServer.main("API portal", "/portal/apis", 5581, args);
	}
}
