package com.zallador.is.metadata.apigateway.publish;

import com.wm.util.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The API gateways known to this server: the comma-separated hosts (host:port) of the setting
 * watt.server.apigateway.hosts in config/server.cnf.
 */
public class APIGatewayPublishEvent {
	public static final String HOSTS_PROPERTY = "watt.server.apigateway.hosts";

	public static List<String> getConnectionList() {
		List<String> hosts = new ArrayList<>();
		for (String host : Config.getProperty("", HOSTS_PROPERTY).split(",")) {
			if (!host.trim().isEmpty()) {
				hosts.add(host.trim());
			}
		}
		return hosts;
	}
}
