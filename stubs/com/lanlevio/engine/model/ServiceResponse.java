package com.lanlevio.engine.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine library's response: an error code, its message and a map of other results.
 */
public class ServiceResponse {

	private String errorCode;
	private String errorMsg;
	private final Map<String, Object> otherMap = new HashMap<String, Object>();

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Map<String, Object> getOtherMap() {
		return otherMap;
	}

}
