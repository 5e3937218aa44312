package com.calretro.busquery.diaoguemanager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The understanding of one sentence: the sentence, the intention id ("" when none), the response
 * template (with @@route, @@time and @@station) and the named parameters (station, routeid,
 * fromstation, tostation).
 */
public class SLUResult
{
	private String inputSpeech = "";
	private String intentionId = "";
	private String responseText = "";
	private HashMap<String, String> parameters = new HashMap<String, String>();

	/**
	 * Reads an api.ai v1 query reply: result.resolvedQuery, result.metadata.intentId,
	 * result.fulfillment.speech and result.parameters. Missing fields stay empty; a parameter
	 * api.ai leaves empty counts as absent. Malformed JSON leaves everything empty.
	 */
	public void parsingSLUResult(String json)
	{
		try {
			JSONObject result = new JSONObject(json).getJSONObject("result");
			inputSpeech = result.optString("resolvedQuery", "");
			JSONObject metadata = result.optJSONObject("metadata");
			if (metadata != null)
				intentionId = metadata.optString("intentId", "");
			JSONObject fulfillment = result.optJSONObject("fulfillment");
			if (fulfillment != null)
				responseText = fulfillment.optString("speech", "");
			JSONObject params = result.optJSONObject("parameters");
			if (params != null) {
				for (Iterator<String> it = params.keys(); it.hasNext();) {
					String key = it.next();
					String value = params.optString(key, "");
					if (!value.isEmpty())
						parameters.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void parsingSLUResult(String inputSpeech, String intentionId, String responseText)
	{
		this.inputSpeech = inputSpeech;
		this.intentionId = intentionId;
		this.responseText = responseText;
	}

	public String getInputSpeech()
	{
		return inputSpeech;
	}

	public String getIntentionId()
	{
		return intentionId;
	}

	public String getResponseText()
	{
		return responseText;
	}

	/**
	 * null when the parameter is absent.
	 */
	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}
}
