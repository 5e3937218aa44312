package com.calretro.busquery.googleplace;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs one autocomplete query for PlaceAPI.queryPlaceInfo and leaves the candidates in
 * api.placeInfoList (an empty list when the request fails).
 */
public class PlaceInfoFetcher extends Thread
{
	private PlaceAPI api;
	private String language;
	private String placeName;
	private String country;

	public PlaceInfoFetcher(PlaceAPI api, String language, String placeName, String country)
	{
		this.api = api;
		this.language = language;
		this.placeName = placeName;
		this.country = country;
	}

	public void run()
	{
		try {
			api.placeInfoList = api.parseJson(api.readUrl(api.buildAutocompleteUrl(language, placeName, country)));
		} catch (IOException e) {
			e.printStackTrace();
			api.placeInfoList = new ArrayList();
		}
	}
}
