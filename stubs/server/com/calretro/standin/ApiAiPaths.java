/*
 * Part of the stand-in server (see StandInServer): stands in for api.ai's v1 REST API (retired), which
 * ApiAiRequest calls under the root the system property busquery.apiai names.
 * - POST /v1/query answers as an agent with no intents would: result.resolvedQuery is the first sentence
 *   sent, with no intent, no parameters and an empty speech, so the app's own fallback decides.
 * - /v1/intents and /v1/entities keep what is posted (a new id each) and list it as [{id,name}];
 *   POST /v1/entities/{name or id}/entries adds [{value,synonyms}] to that entity (made when absent),
 *   GET /v1/entities/{name or id} gives {id,name,entries}.
 * Everything is computed from the request; the store lives as long as the server.
 */
package com.calretro.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class ApiAiPaths implements StandInServer.Paths {

	private final List<JSONObject> intents = new ArrayList<>();
	private final List<JSONObject> entities = new ArrayList<>();

	@Override
	public synchronized byte[] answer(String method, String path, Map<String, String> query, String body)
			throws Exception {
		if (!path.startsWith("/v1/"))
			return null;
		String[] parts = path.substring(4).split("/");
		if (path.equals("/v1/query"))
			return StandInServer.utf8(query(method, query, body).toString());
		if (parts[0].equals("intents") && parts.length == 1)
			return StandInServer.utf8(store(intents, method, body));
		if (parts[0].equals("entities") && parts.length == 1)
			return StandInServer.utf8(store(entities, method, body));
		if (parts[0].equals("entities") && parts.length <= 3) {
			String name = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
			JSONObject entity = find(name);
			if (parts.length == 3 && parts[2].equals("entries") && method.equals("POST")) {
				if (entity == null) {
					entity = new JSONObject();
					entity.put("id", UUID.randomUUID().toString());
					entity.put("name", name);
					entities.add(entity);
				}
				if (!entity.has("entries"))
					entity.put("entries", new JSONArray());
				JSONArray entries = new JSONArray(body);
				for (int i = 0; i < entries.length(); i++)
					entity.getJSONArray("entries").put(entries.getJSONObject(i));
				return StandInServer.utf8(status().toString());
			}
			if (parts.length == 2 && entity != null)
				return StandInServer.utf8(entity.toString());
		}
		return null;
	}

	private JSONObject query(String method, Map<String, String> query, String body) throws Exception {
		String sentence = "";
		String lang = "zh-tw";
		String sessionId = "";
		if (method.equals("POST")) {
			JSONObject request = new JSONObject(body);
			JSONArray sentences = request.optJSONArray("query");
			sentence = sentences != null ? sentences.optString(0, "") : request.optString("query", "");
			lang = request.optString("lang", lang);
			sessionId = request.optString("sessionId", "");
		} else {
			sentence = query.getOrDefault("query", "");
			sessionId = query.getOrDefault("sessionId", "");
		}
		JSONObject result = new JSONObject();
		result.put("source", "agent");
		result.put("resolvedQuery", sentence);
		result.put("action", "");
		result.put("actionIncomplete", false);
		result.put("parameters", new JSONObject());
		result.put("contexts", new JSONArray());
		result.put("metadata", new JSONObject());
		JSONObject fulfillment = new JSONObject();
		fulfillment.put("speech", "");
		result.put("fulfillment", fulfillment);
		result.put("score", 0);
		JSONObject reply = new JSONObject();
		reply.put("id", UUID.randomUUID().toString());
		reply.put("timestamp", Instant.now().toString());
		reply.put("lang", lang);
		reply.put("result", result);
		reply.put("status", status().getJSONObject("status"));
		reply.put("sessionId", sessionId);
		return reply;
	}

	/** POST keeps the posted object under a new id; GET lists [{id,name}]. */
	private String store(List<JSONObject> list, String method, String body) throws Exception {
		if (method.equals("POST")) {
			JSONObject item = new JSONObject(body);
			item.put("id", UUID.randomUUID().toString());
			list.add(item);
			JSONObject reply = status();
			reply.put("id", item.getString("id"));
			return reply.toString();
		}
		JSONArray out = new JSONArray();
		for (JSONObject item : list) {
			JSONObject brief = new JSONObject();
			brief.put("id", item.getString("id"));
			brief.put("name", item.optString("name"));
			out.put(brief);
		}
		return out.toString();
	}

	private JSONObject find(String nameOrId) {
		for (JSONObject e : entities)
			if (e.optString("id").equals(nameOrId) || e.optString("name").equals(nameOrId))
				return e;
		return null;
	}

	private static JSONObject status() throws Exception {
		JSONObject status = new JSONObject();
		status.put("code", 200);
		status.put("errorType", "success");
		JSONObject reply = new JSONObject();
		reply.put("status", status);
		return reply;
	}
}
