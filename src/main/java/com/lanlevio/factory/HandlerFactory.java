/*
 * Maps a service-type string to a CommonHandler bean fetched from the Spring context. Only "2" and
 * "5" resolve to a handler.
 */
package com.lanlevio.factory;

import com.lanlevio.auth.plugin.SpringContext;
import com.lanlevio.handler.CommonHandler;
import com.lanlevio.handler.impl.CallbackHandler;
import com.lanlevio.handler.impl.SafetyCallHandler;

public class HandlerFactory {
	
	/**
	 * Returns the handler for the given service type, or null if the type has none.
	 */
	public static CommonHandler getHandler(String srvType) {
		CommonHandler handler = null;
		// Calling equals on the literal means a null srvType just falls through every branch
		// instead of throwing.
		if("1".equals(srvType)) {
		}else if("2".equals(srvType)) {
			// Type "2" yields the CallbackHandler bean, cast to the shared interface so callers
			// stay type-agnostic.
			handler = (CommonHandler)SpringContext.getInstance(CallbackHandler.class);
		}else if("3".equals(srvType)) {
		}else if("4".equals(srvType)) {
		}else if("5".equals(srvType)) {
			handler = (CommonHandler)SpringContext.getInstance(SafetyCallHandler.class);
		}else if("6".equals(srvType)) {
		}else if("7".equals(srvType)) {
		}else if("8".equals(srvType)) {
		}else if("9".equals(srvType)) {
		}else if("10".equals(srvType)) {
		}
		return handler;
	}

}
