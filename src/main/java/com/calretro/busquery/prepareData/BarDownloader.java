package com.calretro.busquery.prepareData;

/**
 * Barcelona (bar) arrivals of per-stop keys from the own server, as OtherCityDownloader writes them; the rows head them "Next Arrival".
 */
public class BarDownloader extends OtherCityDownloader {
}
