package com.calretro.busquery.apiai;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Synonyms uploaded with an api.ai entity value.
 */
public class SynonymProcessing {
	/**
	 * Returns a new, modifiable list that starts with the name without its special characters.
	 * Mode 0 adds the 台/臺 spelling of it and the name without a parenthesised part, e.g.
	 * "臺中車站(台灣大道)" also gives "台中車站台灣大道" and "臺中車站". A variant that is another
	 * entity's name in entityRef, or already listed, is left out. Other modes give the name alone.
	 */
	public static ArrayList<String> processSynonym(HashSet<String> entityRef, String name, int mode) {
		ArrayList<String> synonyms = new ArrayList<String>();
		String value = DBBusInfoToApiAi.removeSpecialChar(name);
		synonyms.add(value);
		if (mode != 0) {
			return synonyms;
		}
		ArrayList<String> variants = new ArrayList<String>();
		variants.add(value.contains("臺") ? value.replace("臺", "台") : value.replace("台", "臺"));
		variants.add(DBBusInfoToApiAi.removeSpecialChar(name.replaceAll("\\(.*?\\)", "")));
		for (String variant : variants) {
			if (!variant.isEmpty() && !synonyms.contains(variant) && !entityRef.contains(variant)) {
				synonyms.add(variant);
			}
		}
		return synonyms;
	}
}
