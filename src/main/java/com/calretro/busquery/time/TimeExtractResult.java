package com.calretro.busquery.time;

/**
 * The time units of a sentence and the sentence with each of them replaced by a substitute.
 * resultSentence and taggedSentence hold the same text.
 */
public class TimeExtractResult {
	public TimeUnit[] units;
	public String sentence;
	public String resultSentence;
	public String taggedSentence;

	public TimeExtractResult(ExtractTimeTag owner, TimeUnit[] units, String sentence, String resultSentence) {
		this.units = units;
		this.sentence = sentence;
		this.resultSentence = resultSentence;
		this.taggedSentence = resultSentence;
	}

	public TimeUnit[] getTimeUnits() {
		return units;
	}
}
