package com.calretro.busquery.prepareData;

/**
 * The Google API keys come from the server config. They stay as they are: nothing here decodes
 * them, the key is handed on undecoded.
 */
public class ApiKeyDecoder {
	public static String decode(String key) {
		return key;
	}
}
