package com.calretro.busquery.prepareData;

/**
 * London Underground (lot) arrivals of per-stop keys from the own server, as OtherCityDownloader writes them; the rows show the HTML lines alone.
 */
public class LotDownloader extends OtherCityDownloader {
}
