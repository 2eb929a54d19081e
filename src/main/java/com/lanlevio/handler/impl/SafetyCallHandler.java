/*
 * Spring component that HandlerFactory looks up by class when the service type is "5", as its
 * CommonHandler.
 */
package com.lanlevio.handler.impl;

import com.lanlevio.engine.model.ServiceResponse;
import com.lanlevio.handler.CommonHandler;
import com.lanlevio.model.AuthBean;

import org.springframework.stereotype.Component;

@Component
public class SafetyCallHandler implements CommonHandler {

	@Override
	public void handler(AuthBean authBean, ServiceResponse response) {
		
	}

}
