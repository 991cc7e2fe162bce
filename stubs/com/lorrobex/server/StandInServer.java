// Stand-in for the app's server, which cannot be had here: a small HTTP server on localhost, at the
// port of the baseurl string, serving the sample app of sample-app.json and recording what clients send.
package com.lorrobex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
	public final JSONObject data;
	/** Registered devices: device id to the appsbuilder id given to it. */
	public final Map<String, String> devices = new ConcurrentHashMap<String, String>();
	/** Logged-in devices: appsbuilder id to user name. */
	public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	public final List<String> emails = new CopyOnWriteArrayList<String>();
	public final List<String> tokens = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public StandInServer(String baseUrl) throws IOException, JSONException {
		data = new JSONObject(read(StandInServer.class.getResourceAsStream("sample-app.json")));
		server = HttpServer.create(new InetSocketAddress("localhost", URI.create(baseUrl).getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer = null;
		try {
			answer = answer(exchange.getRequestURI().getPath().substring(1).split("/"), form(read(exchange.getRequestBody())));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String answer(String[] path, Map<String, String> form) throws JSONException {
		String request = String.join("/", path);
		if (request.equals("devices/register")) {
			String id = devices.computeIfAbsent(form.get("device"), device -> "ab" + (devices.size() + 1));
			return new JSONObject().put("appsbuilderid", id).toString();
		}
		if (request.equals("mailing_list/register")) {
			emails.add(form.get("email"));
			return new JSONObject().put("success", true).toString();
		}
		if (path.length != 3 || !path[0].equals("apps") || !path[1].equals(data.getString("app_id"))) {
			return null;
		}
		switch (path[2]) {
		case "app.json":
			return data.getJSONObject("app").toString();
		case "promo":
			return new JSONObject().put("message", data.optString("promo")).toString();
		case "login":
			JSONObject user = data.getJSONObject("users").optJSONObject(form.get("username"));
			if (user == null || !user.getString("password").equals(form.get("password"))) {
				return new JSONObject().put("success", false).put("message", "Wrong username or password").toString();
			}
			sessions.put(form.get("device"), form.get("username"));
			return new JSONObject().put("success", true).put("user_profile", user.getJSONObject("profile")).toString();
		case "logout":
			return new JSONObject().put("success", sessions.remove(form.get("device")) != null).toString();
		case "facebook":
			tokens.add(form.get("token"));
			JSONObject profile = new JSONObject().put("name", data.getString("facebook_name")).put("token", form.get("token"));
			return new JSONObject().put("user_profile", profile).toString();
		default:
			return null;
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}
}
