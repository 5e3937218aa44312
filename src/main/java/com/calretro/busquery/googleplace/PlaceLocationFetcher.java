package com.calretro.busquery.googleplace;

import java.io.IOException;

/**
 * Runs one place-details query for PlaceAPI.queryPlaceLocation and leaves the result in
 * api.placeLocation (null when the request fails or the place is unknown).
 */
public class PlaceLocationFetcher extends Thread
{
	private PlaceAPI api;
	private String language;
	private String placeId;

	public PlaceLocationFetcher(PlaceAPI api, String language, String placeId)
	{
		this.api = api;
		this.language = language;
		this.placeId = placeId;
	}

	public void run()
	{
		try {
			api.placeLocation = api.parsePlaceLocationJson(api.readUrl(api.buildDetailsUrl(language, placeId)));
		} catch (IOException e) {
			e.printStackTrace();
			api.placeLocation = null;
		}
	}
}
