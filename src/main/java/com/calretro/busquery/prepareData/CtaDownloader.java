package com.calretro.busquery.prepareData;

/**
 * Chicago bus (cta) arrivals of per-stop keys from the own server, as OtherCityDownloader writes them.
 */
public class CtaDownloader extends OtherCityDownloader {
}
