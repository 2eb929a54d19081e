/*
 * Contract each service-type handler implements, taking the request bean and response.
 */
package com.lanlevio.handler;

import com.lanlevio.engine.model.ServiceResponse;
import com.lanlevio.model.AuthBean;

public interface CommonHandler {
	
	void handler(AuthBean authBean, ServiceResponse response);
	
}
