/*
 * Stand-in for the servers the app calls and that can't be had here: the app's own server, the MOTC transit
 * API and api.ai. One JDK HttpServer on a free loopback port answers each path the code calls; each *Paths
 * class answers its part, computed from the sample data in src/main/res/raw and the request time.
 * It is also the JVM's proxy, so hosts the code names outright reach it: plain http at the server's own
 * port, https at a second port that takes CONNECT, ends TLS with a certificate made at start for
 * HTTPS_HOSTS (trusted for the run as HttpsURLConnection's default) and hands the request on to the server.
 */
package com.calretro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {

	/** One part of the stand-in: answers a request, or null when the path isn't its. */
	public interface Paths {
		byte[] answer(String method, String path, Map<String, String> query, String body) throws Exception;
	}

	static final List<Paths> PATHS = List.of(new OwnServerPaths(), new MotcPaths(), new RailPaths(),
			new ApiAiPaths(), new OtherCityPaths(), new StorePaths());

	/** The https hosts the code names outright that the stand-in answers: its certificate is for these. */
	static final String[] HTTPS_HOSTS = {"play.google.com", "www.metlink.org.nz"};

	/** Starts the stand-in on a free loopback port and points the app's settings at it. */
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		String host = "127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("busquery.server", host);
		System.setProperty("busquery.apiai", "http://" + host);
		// no request leaves this machine: hosts the code names outright reach the stand-in as a proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(httpsProxy(server.getAddress().getPort())));
		return server;
	}

	private static ServerSocket httpsProxy;
	private static SSLContext tls;
	private static volatile int target;

	/** The https proxy port (one a run): each CONNECT is ended in TLS and handed on to the server at port. */
	static synchronized int httpsProxy(int port) throws IOException {
		target = port;
		if (httpsProxy == null) {
			tls = tls();
			ServerSocket proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
			daemon(() -> {
				while (true) {
					Socket client = proxy.accept();
					daemon(() -> tunnel(client));
				}
			});
			httpsProxy = proxy;
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return httpsProxy.getLocalPort();
	}

	static void tunnel(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		String request = line(in);
		while (!line(in).isEmpty())
			;
		if (!request.startsWith("CONNECT ")) {
			client.close();
			return;
		}
		client.getOutputStream().write(utf8("HTTP/1.1 200 Connection established\r\n\r\n"));
		Socket plain = tls.getSocketFactory().createSocket(client, null, true); // server side of the TLS
		Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
		daemon(() -> pipe(plain, server));
		pipe(server, plain);
	}

	static void pipe(Socket from, Socket to) throws IOException {
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		}
	}

	static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n';)
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}

	/** A key and certificate for HTTPS_HOSTS made by the JDK's keytool, trusted alone. */
	static SSLContext tls() throws IOException {
		try {
			File store = File.createTempFile("standin", ".p12");
			store.delete();
			store.deleteOnExit();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
					store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "standin", "-keyalg", "EC",
					"-dname", "CN=" + HTTPS_HOSTS[0], "-ext", "SAN=dns:" + String.join(",dns:", HTTPS_HOSTS), "-validity", "2")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0)
				throw new IOException("keytool: exit " + p.exitValue());
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, "standin".toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keys.init(ks, "standin".toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trust.init(ks);
			// the JDK's own TLS, whichever provider the host put first
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			return tls;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	interface Job {
		void run() throws Exception;
	}

	static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// the connection is over
			}
		});
		t.setDaemon(true);
		t.start();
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
