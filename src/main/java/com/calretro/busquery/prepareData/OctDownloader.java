package com.calretro.busquery.prepareData;

/**
 * Ottawa (oct) arrivals of per-stop keys from the own server, as OtherCityDownloader writes them.
 */
public class OctDownloader extends OtherCityDownloader {
}
