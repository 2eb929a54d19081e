package com.lanlevio.engine;

import com.lanlevio.core.util.JsonUtil;
import com.lanlevio.engine.model.ServiceRequest;
import com.lanlevio.engine.model.ServiceResponse;
import com.lanlevio.plugins.AuthPlugin;
import com.lanlevio.service.AuthService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Stand-in for the engine that hosts the plug-in, doing the host's part and no more: it builds the Spring
 * context, starts AuthPlugin, hands each JSON request line of standard input to AuthService.callService,
 * prints each response as one JSON line, and at the end of input stops the plug-in and closes the context.
 */
public class Engine {

	public static void main(String[] args) throws IOException {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			AuthPlugin plugin = new AuthPlugin();
			plugin.startUpService();
			AuthService service = context.getBean(AuthService.class);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.isBlank()) {
					continue;
				}
				ServiceResponse response = new ServiceResponse();
				try {
					service.callService(null, new ServiceRequest(line), response, new HashMap<String, Object>());
					System.out.println(JsonUtil.toJsonStr(response));
				} catch (RuntimeException e) {
					System.out.println("error: " + e);
				}
			}
			plugin.shutdownService();
		}
	}

}
