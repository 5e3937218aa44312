package com.calretro.busquery.time;

import java.util.ArrayList;

/**
 * Splits a sentence into the tokens TimeUnit positions count: one per character, so the tokens
 * join back to the sentence.
 */
public class stringPreHandlingModule {
	public static ArrayList<String> splitSentence(String sentence) {
		ArrayList<String> tokens = new ArrayList<String>();
		for (int i = 0; i < sentence.length(); i++) {
			tokens.add(String.valueOf(sentence.charAt(i)));
		}
		return tokens;
	}
}
