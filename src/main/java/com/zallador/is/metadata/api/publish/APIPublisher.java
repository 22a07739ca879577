package com.zallador.is.metadata.api.publish;

import com.zallador.is.metadata.api.beans.APIBean;

/**
 * Publishes a descriptor of this server to an API portal or API gateway.
 */
public interface APIPublisher {

	/** Publishes the descriptor the bean names; false when it could not be published. */
	boolean publish(APIBean apiBean);

	/** Publishes the named descriptor as the given type; false when it could not be published. */
	boolean publish(String descriptorName, String type);
}
