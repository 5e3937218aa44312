/*
 * Stand-in for the servers the app calls and that can't be had here: the app's own server, the MOTC transit
 * API and api.ai. One JDK HttpServer on a free loopback port answers each path the code calls; each *Paths
 * class answers its part, computed from the sample data in src/main/res/raw and the request time.
 */
package com.calretro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	/** One part of the stand-in: answers a request, or null when the path isn't its. */
	public interface Paths {
		byte[] answer(String method, String path, Map<String, String> query, String body) throws Exception;
	}

	static final List<Paths> PATHS = List.of(new OwnServerPaths(), new MotcPaths(), new RailPaths(),
			new ApiAiPaths(), new OtherCityPaths());

	/** Starts the stand-in on a free loopback port and points the app's settings at it. */
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		String host = "127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("busquery.server", host);
		System.setProperty("busquery.apiai", "http://" + host);
		// no request leaves this machine: hosts the code names outright reach the stand-in as a proxy
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		return server;
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] reply = null;
		int status = 200;
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			for (Paths p : PATHS) {
				reply = p.answer(ex.getRequestMethod(), path, query, body);
				if (reply != null) {
					break;
				}
			}
			if (reply == null) {
				status = 404;
				reply = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		if (reply.length > 0 && reply[0] == '<') // a page (HTML) for a browser or a WebView
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, reply.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply);
		}
	}

	public static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
