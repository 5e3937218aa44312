package com.calretro.busquery.apiai;

import java.util.ArrayList;

/**
 * Sends the sentences to the api.ai query service off the calling thread and leaves the reply in
 * ApiAiRequest.g_response.
 */
public class HttpPostThread extends Thread {
	private ArrayList<String> sentences;
	private String developerAccessToken;

	public HttpPostThread(ArrayList<String> sentences, String developerAccessToken) {
		this.sentences = sentences;
		this.developerAccessToken = developerAccessToken;
	}

	public void run() {
		ApiAiRequest.g_response = ApiAiRequest.httpPostInside(sentences, developerAccessToken);
	}
}
