package com.lanlevio.handler.impl;

import com.lanlevio.engine.model.ServiceResponse;
import com.lanlevio.handler.CommonHandler;
import com.lanlevio.model.AuthBean;

/**
 * HandlerFactory returns this for service type "5".
 */
public class SafetyCallHandler implements CommonHandler {

	@Override
	public void handler(AuthBean authBean, ServiceResponse response) {
		
	}

}
