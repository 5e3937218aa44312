package com.calretro.busquery.prepareData;

/**
 * Chicago rail ("ctaL" routes) arrivals of per-stop keys from the own server, as OtherCityDownloader writes them; the rows show the HTML lines alone.
 */
public class CtaLineDownloader extends OtherCityDownloader {
}
