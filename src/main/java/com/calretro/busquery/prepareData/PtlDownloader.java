package com.calretro.busquery.prepareData;

/**
 * Portland (ptl) arrivals of per-stop keys, up to ten joined with "@", from the own server, as OtherCityDownloader writes them.
 */
public class PtlDownloader extends OtherCityDownloader {
}
