package com.lanlevio.auth.service;

/**
 * Stand-in for the platform's plug-in base: the host starts and stops each plug-in through it.
 */
public abstract class PluginSupport {

	public abstract void startUpService();

	public abstract void shutdownService();

}
