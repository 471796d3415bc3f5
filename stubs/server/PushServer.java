package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Replacement for the push server that can't be had (dev.push-service.example/common/c2dm/): keeps
 * one sender account per app it knows, the registrations sent to it and the bulk_ids users opened.
 */
public class PushServer implements HttpHandler {
	private static final Map<String, String> senders = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
	private static final Set<String> confirmedBulkIds = ConcurrentHashMap.newKeySet();

	static {
		String appid = "com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common";
		senders.put(appid, "sender-" + Integer.toHexString(appid.hashCode()) + "@push-service.example");
	}

	public static String registrationOf(String appid, String udid) {
		return registrations.get(appid + "/" + udid);
	}

	public static boolean confirmed(String bulkId) {
		return confirmedBulkIds.contains(bulkId);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath().substring("/common/c2dm/".length()),
					new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			answer = "ERROR " + e.getMessage();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer.startsWith("ERROR") ? 400 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String answer(String path, JSONObject request) throws Exception {
		String appid = request.getString("appid");
		if (!senders.containsKey(appid))
			return "ERROR unknown appid " + appid;
		if (path.equals("sender.c2s"))
			return new JSONObject().put("sender", senders.get(appid)).toString();
		if (path.equals("confirm.c2s/")) {
			confirmedBulkIds.add(request.getString("bulk_id"));
			return "OK";
		}
		String key = appid + "/" + request.getString("udid");
		if (path.equals("register.c2s")) {
			registrations.put(key, request.getString("registration_id"));
			return "OK";
		}
		if (path.equals("unregister.c2s"))
			return registrations.remove(key) != null ? "OK" : "ERROR no registration for " + key;
		return "ERROR unknown request " + path;
	}
}
