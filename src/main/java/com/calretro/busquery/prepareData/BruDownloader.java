package com.calretro.busquery.prepareData;

/**
 * Brussels (bru) arrivals of per-stop keys from the own server, as OtherCityDownloader writes them.
 */
public class BruDownloader extends OtherCityDownloader {
}
