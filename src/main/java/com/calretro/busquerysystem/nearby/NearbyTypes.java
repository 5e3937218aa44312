/*
 * Holds the nearby-place categories as parallel arrays of query type strings and display names,
 * plus an icon table, and builds lookup maps between type and name once when the class loads. The
 * index constants point into the parallel arrays, so the arrays' order must stay in step with
 * them. Lookups fall back to null, -1 or the input text when nothing matches.
 */
package com.calretro.busquerysystem.nearby;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NearbyTypes {

	/**
	 * Some entries join several types with "|" but still count as one category; position i here
	 * matches position i in AllTypeName.
	 */
	public static String AllType[] = {
		"food",
		"cafe",
		"restaurant",
		"bakery",
		"subway_station",
		
		"point_of_interest",
		"bike",
		
		"speedcamera",
		"trafficcamera",
		"highwaycamera",
		
		"toilet",
		"parkinglot",
		"train_station",
		"hospital|doctor|dentist",
		"grocery_or_supermarket|convenience_store",
		"beauty_salon|hair_care",
		"lodging",
		"clothing_store",
		"bar|night_club",
		"shoe_store",
		"movie_theater",
		"shopping_mall|department_store",
		"gas_station",
		"school|university",
		"florist",
		"electronics_store|electrician",
		"pharmacy",
		"bank",
		"travel_agency",
		"book_store",
		"library",
		"post_office",
		"laundry",
		"locksmith",
		"bicycle_store",
		"car_repair",
		"furniture_store",
		"real_estate_agency",
		"veterinary_care",
		"aquarium",
	};
	/**
	 * Must have the same length as AllType (40 entries), since the static block indexes both
	 * arrays with one counter.
	 */
	public static String AllTypeName[] = {
		"美食小吃",
		"咖啡點心",
		"餐廳",
		"烘焙",
		"捷運站",

		"景點",
		"YouBike",
		"測速照相",
		"交通路況",
		"國道路況",

		"公共廁所",
		"停車場",
		"火車站",
		"醫院",
		"超商",
		"美容美髮",
		"旅館",
		"服飾店",
		"酒吧",
		"鞋店",
		"電影院",
		"購物中心",
		"加油站",
		"學校",
		"花店",
		"電器行",
		"藥局",
		"銀行",
		"旅行社",
		"書局",
		"圖書館",
		"郵局",
		"洗衣店",
		"鎖店",
		"自行車行",
		"汽機車行",
		"家俱行",
		"房屋仲介",
		"寵物店",
		"水族館",
		};
	
	// Pairs of type and drawable resource id
	public static String TypeIcon[] = {
		"trafficcamera" , "2130837652",
		"highwaycamera" , "2130837652",
		"parkinglot" , "2130837653",
		"cafe" , "2130837688",
		"subway_station" , "2130837836",
		
		"food" , "2130837782",
		"restaurant" , "2130837881",
		"speedcamera" , "2130837869",
		"train_station" , "2130837971",
		"hospital|doctor|dentist" , "2130837803",
		"toilet" , "2130837967",
		"school|university" , "2130837914",
		"lodging" , "2130837804",
		"bank" , "2130837615",
		"gas_station" , "2130837787",
		"grocery_or_supermarket|convenience_store" , "2130837962",
		"beauty_salon|hair_care" , "2130837617",
		"clothing_store" , "2130837686",
		"bar|night_club" , "2130837616",
		"shoe_store" , "2130837938",
		"movie_theater" , "2130837964",
		"shopping_mall|department_store" , "2130837962",
		"florist" , "2130837738",
		"book_store" , "2130837626",
		"aquarium" , "2130837591",
		"veterinary_care" , "2130837867",
		"furniture_store" , "2130837786",
		"pharmacy" , "2130837868",
		"electronics_store|electrician" , "2130837721",
		"bicycle_store" , "2130837619",
		"bakery" , "2130837614",
		"laundry" , "2130837812",
		"library" , "2130837813",
		"locksmith" , "2130837826",
		};

	/**
	 * Positions in AllType and AllTypeName; for example, gasStationIndex 22 is "gas_station" and
	 * toiletIndex 10 is "toilet".
	 */
	public static int foodIndex = 0;
	public static int coffeeIndex = 1;
	public static int subwayIndex = 4;
	
	public static int bikeIndex = 6;
	public static int poiIndex = 5;
	
	public static int trafficIndex = 8;
	public static int highwayIndex = 9;
	
	public static int toiletIndex = 10;
	public static int parkingLotIndex = 11;
	public static int gasStationIndex = 22;
	
	/**
	 * Holds indices 6 and 5, the bike and point-of-interest entries.
	 */
	public static ArrayList<Integer> specialNameIndex = new ArrayList<Integer>(
			Arrays.asList(bikeIndex, poiIndex));

	
	public static HashMap<String, String> nameTypeMapping = new HashMap<String, String>();
	public static HashMap<String, String> typeNameMapping = new HashMap<String, String>();
	static{
		// A duplicate key would keep only its last value; the current types and names are all
		// distinct.
		for(int i=0;i<AllType.length;i++){
			typeNameMapping.put(AllType[i], AllTypeName[i]);
			nameTypeMapping.put(AllTypeName[i], AllType[i]);
		}
	}
	
	public static String getType(String name){
		return nameTypeMapping.get(name);
	}
	public static String getName(String type){
		return typeNameMapping.get(type);
	}
	
	/**
	 * Linear search by exact match; name must not be null, and -1 means no category has that
	 * display name.
	 */
	public static int getNameIndex(String name){
		for(int i=0;i<AllTypeName.length;i++){
			if(name.equals(AllTypeName[i]))
				return i;
		}
		
		return -1;
	}
	/**
	 * Returns the first display name found anywhere in the sentence, in array order; a sentence
	 * containing "餐廳" gives "餐廳". With no match the sentence comes back unchanged.
	 */
	public static String matchConfusingName(String sentence){
		for(int i=0;i<AllTypeName.length;i++){
			if(sentence.contains(AllTypeName[i]))
				return AllTypeName[i];
		}
		
		return sentence;
	}
	/**
	 * Scans the type/id pairs two at a time and parses the id string. Types with no pair, such as
	 * "bike" or "post_office", give -1.
	 */
	public static int getTypeIcon(String type){
		
		for(int i=0;i<TypeIcon.length;i+=2){
			if(TypeIcon[i].equals(type))
				return Integer.parseInt(TypeIcon[i+1]);
		}
		
		return -1;
	}
}
