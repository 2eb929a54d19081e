/*
 * The constructor starts an HTTP server on localhost at the port of ubs.url. queryAccount answers
 * the set balance, or 0 when none is set. queryApp answers {} when no figure is set, and any other
 * path gets 404.
 */
package com.lanlevio.ubs;

import com.lanlevio.core.config.ConfigUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for UBS, the billing server that AuthService asks for balances, on the port of ubs.url.
 * It answers unpaid, balance 0 and no app balance, unless its caller set a figure.
 */
public class UbsServer {

	private final Map<String, Long> balances = new ConcurrentHashMap<String, Long>();
	private final Map<String, Long> appBalances = new ConcurrentHashMap<String, Long>();
	private final HttpServer server;

	public UbsServer() throws IOException {
		int port = URI.create((String) ConfigUtils.getProperty("ubs.url", String.class)).getPort();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/ubs/balance/", this::answer);
		server.start();
	}

	public void setBalance(String sid, long balance) {
		balances.put(sid, balance);
	}

	public void setAppBalance(String appId, long balance) {
		appBalances.put(appId, balance);
	}

	public void stop() {
		server.stop(0);
	}

	/** GET /ubs/balance/queryAccount/{sid}/{eventId} and GET /ubs/balance/queryApp/{sid}/{appId}. */
	private void answer(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String body = null;
		if (path.length == 6 && "queryAccount".equals(path[3])) {
			body = "{\"balance\":" + balances.getOrDefault(path[4], 0L) + "}";
		} else if (path.length == 6 && "queryApp".equals(path[3])) {
			Long appBalance = appBalances.get(path[5]);
			body = appBalance == null ? "{}" : "{\"appBalance\":" + appBalance + "}";
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		new UbsServer();
		System.out.println("UBS stand-in answering on " + ConfigUtils.getProperty("ubs.url", String.class));
	}

}
