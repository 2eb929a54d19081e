package com.lanlevio;

import com.google.gson.Gson;
import com.lanlevio.core.config.ConfigUtils;
import com.lanlevio.engine.model.ServiceRequest;
import com.lanlevio.engine.model.ServiceResponse;
import com.lanlevio.service.AuthService;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.util.DigestUtils;

/**
 * Shared by the tests: the schema, the rows that they insert, the Spring context and signed requests.
 */
public final class Fixture {

	public static final String TOKEN = "token";
	public static final JdbcTemplate DB;
	private static ClassPathXmlApplicationContext context;

	static {
		DriverManagerDataSource dataSource = new DriverManagerDataSource(
				(String) ConfigUtils.getProperty("jdbc.url", String.class),
				(String) ConfigUtils.getProperty("jdbc.username", String.class),
				(String) ConfigUtils.getProperty("jdbc.password", String.class));
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
		DB = new JdbcTemplate(dataSource);
	}

	private Fixture() {
	}

	public static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A new account of this status with token TOKEN, and its app in effect under the same id. */
	public static String account(int status) {
		String sid = newId();
		DB.update("INSERT INTO account VALUES (?, ?, ?)", sid, TOKEN, status);
		DB.update("INSERT INTO app VALUES (?, ?, 1, 1)", sid, sid);
		return sid;
	}

	/** Starts the Spring context anew, so that the cache holds the rows inserted so far. */
	public static ApplicationContext start() {
		if (context != null) {
			context.close();
		}
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		return context;
	}

	/** A type-2 request from 127.0.0.1, signed now for the account sid and its app, then these field/value pairs. */
	public static Map<String, String> signed(String sid, String... fields) {
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		Map<String, String> request = new HashMap<String, String>();
		request.put("ip", "127.0.0.1");
		request.put("svrType", "2");
		request.put("uniqueId", "u1");
		request.put("sid", sid);
		request.put("appId", sid);
		request.put("auth", Base64.getEncoder().encodeToString((sid + ":" + stamp).getBytes(StandardCharsets.UTF_8)));
		request.put("sig", DigestUtils.md5DigestAsHex((sid + TOKEN + stamp).getBytes(StandardCharsets.UTF_8)));
		for (int i = 0; i < fields.length; i += 2) {
			request.put(fields[i], fields[i + 1]);
		}
		return request;
	}

	public static ServiceResponse call(Map<String, String> request) {
		ServiceResponse response = new ServiceResponse();
		context.getBean(AuthService.class).callService(null, new ServiceRequest(new Gson().toJson(request)), response,
				new HashMap<String, Object>());
		return response;
	}

}
