package com.lanlevio.engine.model;

/**
 * Stand-in for the engine library's request: it holds the request string.
 */
public class ServiceRequest {

	private final String requestString;

	public ServiceRequest(String requestString) {
		this.requestString = requestString;
	}

	public String getRequestString() {
		return requestString;
	}

}
