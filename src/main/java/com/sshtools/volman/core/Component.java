/*
 * Gives every provider one init call with context and configuration.
 */
package com.sshtools.volman.core;

import javax.json.JsonObject;

public interface Component {

	default void init(ManagerContext context, JsonObject configuration) {
	}
}
