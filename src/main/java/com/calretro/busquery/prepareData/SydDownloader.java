package com.calretro.busquery.prepareData;

/**
 * Sydney (syd) arrivals of per-stop keys from the own server, as OtherCityDownloader writes them.
 */
public class SydDownloader extends OtherCityDownloader {
}
