/*
 * Plugin lifecycle hooks that initialise the sensitive-word factory on service start-up and
 * destroy it on shutdown.
 */
package com.lanlevio.plugins;

import com.lanlevio.auth.service.PluginSupport;
import com.lanlevio.factory.SensitiveWordFactory;

public class AuthPlugin extends PluginSupport {

	@Override
	public void startUpService() {
		SensitiveWordFactory.init();
	}

	@Override
	public void shutdownService() {
		SensitiveWordFactory.destroy();
	}

}
