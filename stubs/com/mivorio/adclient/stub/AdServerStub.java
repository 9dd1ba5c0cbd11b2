/*
 * STAND-IN: a small ad server for runs and tests on this machine; the real ad server cannot be
 * had here. It answers the two calls the SDK makes, on the JDK's own HTTP server:
 *   /adapi/logAction?advid=..&udid=..  registration: 200, counted;
 *   /adapi/getAds?pubId=..&siteId=..&mediaTypes=banner:1,text:2&...  the ads asked for, each built
 *   from the request, as JSON; 400 with a message when pubId, siteId or mediaTypes is missing.
 * Run alone: java stubs/com/mivorio/adclient/stub/AdServerStub.java [port]
 */
package com.mivorio.adclient.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServerStub {

	/** How long an ad stays valid after the request. */
	static final long EXPIRY_MS = 10 * 60 * 1000L;

	/** How many times an ad may be shown. */
	static final int IMPRESSIONS = 3;

	private final HttpServer server;
	private final AtomicInteger registrations = new AtomicInteger();
	private final AtomicInteger adRequests = new AtomicInteger();
	private final AtomicInteger nextAdId = new AtomicInteger(1);
	private final AtomicInteger nextBatchId = new AtomicInteger(1);

	private AdServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/adapi/logAction", exchange -> {
			registrations.incrementAndGet();
			send(exchange, 200, "{\"status\":\"ok\"}");
		});
		server.createContext("/adapi/getAds", exchange -> {
			adRequests.incrementAndGet();
			String answer;
			int code = 200;
			try {
				answer = ads(query(exchange), "http://" + exchange.getRequestHeaders().getFirst("Host"));
			} catch (IllegalArgumentException e) {
				code = 400;
				answer = "{\"status\":\"error\",\"message\":" + q(e.getMessage()) + "}";
			}
			send(exchange, code, answer);
		});
		server.start();
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
	public static AdServerStub start(int port) throws IOException {
		return new AdServerStub(port);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public int getRegistrations() {
		return registrations.get();
	}

	public int getAdRequests() {
		return adRequests.get();
	}

	public void stop() {
		server.stop(0);
	}

	/** Builds the answer to an ad request: for each media type as many ads as its count asks. */
	private String ads(Map<String, String> request, String base) {
		for (String required : new String[] {"pubId", "siteId", "mediaTypes"}) {
			if (request.get(required) == null || request.get(required).isEmpty()) {
				throw new IllegalArgumentException(required + " is required");
			}
		}
		String where = request.get("siteId") + (request.containsKey("placement") ? ", " + request.get("placement") : "")
				+ (request.containsKey("section") ? ", " + request.get("section") : "");
		boolean test = "true".equals(request.get("testMode"));
		StringBuilder ads = new StringBuilder();
		for (String typeAndCount : request.get("mediaTypes").split(",")) {
			String[] parts = typeAndCount.split(":");
			int count = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
			for (int i = 0; i < count; i++) {
				if (ads.length() > 0) {
					ads.append(',');
				}
				ads.append(ad(parts[0], nextAdId.getAndIncrement(), where, test, request.get("pubId"), base));
			}
		}
		return "{\"status\":\"ok\",\"batchId\":\"batch-" + nextBatchId.getAndIncrement() + "\",\"ads\":[" + ads + "]}";
	}

	private static String ad(String type, int number, String where, boolean test, String pubId, String base) {
		String id = type + "-" + number;
		String label = (test ? "[test] " : "") + type + " ad " + number + " for " + where;
		StringBuilder sb = new StringBuilder("{\"id\":").append(q(id)).append(",\"adType\":").append(q(type))
				.append(",\"clickUrl\":").append(q(base + "/click?ad=" + id + "&pubId=" + pubId))
				.append(",\"impressions\":").append(IMPRESSIONS)
				.append(",\"expires\":").append(System.currentTimeMillis() + EXPIRY_MS);
		switch (type) {
		case "text":
			sb.append(",\"actionText\":").append(q("Tap to learn more"))
				.append(",\"text\":{\"headline\":").append(q("Text ad " + number)).append(",\"body\":").append(q(label)).append('}');
			break;
		case "banner":
		case "interstitial":
		case "expandablebanner":
			boolean big = type.equals("interstitial");
			sb.append(",\"adText\":").append(q(label))
				.append(",\"image\":{\"url\":").append(q(base + "/img/" + id + ".png"))
				.append(",\"width\":320,\"height\":").append(big ? 480 : 50).append(",\"alt\":").append(q(label)).append('}')
				.append(",\"data\":{\"url\":").append(q(base + "/landing/" + id))
				.append(",\"width\":320,\"height\":480}");
			break;
		default:
			throw new IllegalArgumentException("unknown media type " + type);
		}
		sb.append(",\"trackingPixels\":[").append(q(base + "/pixel/" + id + "/confirm_1x1.gif"))
			.append(',').append(q(base + "/pixel/" + id + "/view_1x1.gif")).append("]}");
		return sb.toString();
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** A JSON string literal. */
	private static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < ' ') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		AdServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in ad server on " + stub.getUrl() + "; run with -D" + "mivorio.adserver=" + stub.getUrl());
	}
}
