package com.calretro.busquery.prepareData;

/**
 * Toulouse (tou) arrivals of per-stop keys from the own server, as OtherCityDownloader writes them.
 */
public class TouDownloader extends OtherCityDownloader {
}
