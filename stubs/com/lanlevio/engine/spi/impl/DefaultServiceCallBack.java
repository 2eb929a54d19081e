package com.lanlevio.engine.spi.impl;

import com.lanlevio.engine.model.ServiceRequest;
import com.lanlevio.engine.model.ServiceResponse;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

/**
 * Stand-in for the engine library's service callback: the engine hands each request to callService.
 */
public abstract class DefaultServiceCallBack {

	public abstract void callService(ChannelHandlerContext ctx, ServiceRequest request, ServiceResponse response,
			Map<String, Object> paramsObject);

}
