package com.calretro.busquery.time;

/**
 * One time expression found in a sentence. startPos and endPos are token indexes into
 * stringPreHandlingModule.splitSentence of that sentence (endPos exclusive); Time_Norm is
 * "yyyy-MM-dd HH:mm" with "xx" for the parts the expression leaves open.
 */
public class TimeUnit {
	public int startPos;
	public int endPos;
	public String Time_Expression;
	public String Time_Norm;

	public TimeUnit(String Time_Expression, int startPos, int endPos, String Time_Norm) {
		this.Time_Expression = Time_Expression;
		this.startPos = startPos;
		this.endPos = endPos;
		this.Time_Norm = Time_Norm;
	}
}
