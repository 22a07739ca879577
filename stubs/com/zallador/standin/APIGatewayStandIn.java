// Stand-in for an API gateway.
package com.zallador.standin;

/**
 * Stand-in for an API gateway (see {@link APIStoreServer}); APIs under /gateway/apis.
 * Usage: APIGatewayStandIn [port (5580)] [user:password]
 */
public class APIGatewayStandIn {
	public static void main(String[] args) throws Exception {
		APIStoreServer.main("API gateway", "/gateway/apis", 5580, args);
	}
}
