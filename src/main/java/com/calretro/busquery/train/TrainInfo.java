package com.calretro.busquery.train;

/**
 * One spoken train query as IntentionParser reads it: a normalized time "yyyy-MM-dd HH:mm",
 * the stations, the train class and the sentence it came from. Fields not found are "".
 */
public class TrainInfo 
{
	public String time;
	public String fromStation;
	public String toStation;
	public String trainClass;
	public String sentence;
	
	public TrainInfo(String time, String fromStation, String toStation, String trainClass, String sentence)
	{
		this.time = time;
		this.fromStation = fromStation;
		this.toStation = toStation;
		this.trainClass = trainClass;
		this.sentence = sentence;
	}
	
	@Override
	public String toString()
	{
		return sentence + " => time:" + time + " from:" + fromStation + " to:" + toStation + " class:" + trainClass;
	}
}
