package com.calretro.busquery.time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds Chinese time expressions and normalizes them against today's date. An expression is a
 * day part (今天/明天/後天..., 下禮拜二, 2月10號, 2019年2月10日), then a part of day (上午, 下午,
 * 晚上...), then a clock time (3點, 下午兩點, 3 點半, 10點15分), each optional but at least one
 * present. Numbers may be digits or Chinese numerals. A lone number, e.g. the "#1#" of a tagged
 * sentence, is no time.
 * Time_Norm is "yyyy-MM-dd HH:mm": an expression without a day part is today; parts the
 * expression leaves open are "xx", e.g. 明天 gives "2019-05-15 xx:xx" and 下午3點 "<today> 15:xx".
 */
public class TimeNormalizer {

	private static final String NUM = "[0-9０-９零〇一二兩两三四五六七八九十]+";

	private static Pattern dayPattern;
	private static Pattern periodPattern;
	private static Pattern clockPattern;

	/**
	 * Compiles the expression patterns once; parse loads them itself when this was not called.
	 */
	public static synchronized void loadModel() {
		if (dayPattern != null)
			return;
		dayPattern = Pattern.compile("(大後天|大后天|前天|昨天|今天|明天|後天|后天)"
				+ "|(下下|下|這|这|本|上)?(?:禮拜|礼拜|星期|週|周)([一二三四五六日天1-7])"
				+ "|(?:(" + NUM + ")年)?(" + NUM + ")月(?:(" + NUM + ")[號号日])?"
				+ "|(" + NUM + ")[號号日]");
		periodPattern = Pattern.compile("凌晨|清晨|早上|上午|中午|下午|傍晚|晚上");
		clockPattern = Pattern.compile("(" + NUM + ")\\s*[點点時时](?:\\s*(半|(" + NUM + ")\\s*分?))?");
	}

	/**
	 * Never null; an empty array when the sentence holds no time expression.
	 */
	public TimeUnit[] parse(String sentence) {
		loadModel();
		ArrayList<TimeUnit> units = new ArrayList<TimeUnit>();
		int len = sentence.length();
		int i = 0;
		while (i < len) {
			TimeUnit unit = parseAt(sentence, i);
			if (unit == null) {
				i++;
			} else {
				units.add(unit);
				i = unit.endPos;
			}
		}
		return units.toArray(new TimeUnit[units.size()]);
	}

	private TimeUnit parseAt(String sentence, int start) {
		Calendar today = Calendar.getInstance();
		Integer year = null, month = null, day = null, hour = null, minute = null;
		String period = null;
		int end = start;

		Matcher m = dayPattern.matcher(sentence).region(start, sentence.length());
		if (m.lookingAt()) {
			end = m.end();
			Calendar c = (Calendar) today.clone();
			if (m.group(1) != null) {
				String d = m.group(1);
				int offset = d.equals("前天") ? -2 : d.equals("昨天") ? -1 : d.equals("今天") ? 0
						: d.equals("明天") ? 1 : (d.equals("後天") || d.equals("后天")) ? 2 : 3;
				c.add(Calendar.DAY_OF_MONTH, offset);
			} else if (m.group(3) != null) {
				String w = m.group(2) == null ? "" : m.group(2);
				int weeks = w.equals("下下") ? 2 : w.equals("下") ? 1 : w.equals("上") ? -1 : 0;
				int weekday = "一二三四五六日天".indexOf(m.group(3)) + 1;
				if (weekday == 0)
					weekday = Integer.parseInt(m.group(3));
				if (weekday > 7)
					weekday = 7;
				// Monday of this week, then the week offset and the weekday.
				int todayIndex = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
				c.add(Calendar.DAY_OF_MONTH, -(todayIndex - 1) + weeks * 7 + weekday - 1);
			} else {
				c = null;
				year = m.group(4) == null ? today.get(Calendar.YEAR) : toNumber(m.group(4));
				if (year < 100)
					year += 2000;
				month = m.group(5) == null ? today.get(Calendar.MONTH) + 1 : toNumber(m.group(5));
				String d = m.group(6) != null ? m.group(6) : m.group(7);
				if (d != null)
					day = toNumber(d);
			}
			if (c != null) {
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH) + 1;
				day = c.get(Calendar.DAY_OF_MONTH);
			}
		}

		int next = skipSpaces(sentence, end);
		m = periodPattern.matcher(sentence).region(next, sentence.length());
		if (m.lookingAt()) {
			period = m.group();
			end = m.end();
		}

		next = skipSpaces(sentence, end);
		m = clockPattern.matcher(sentence).region(next, sentence.length());
		if (m.lookingAt()) {
			end = m.end();
			hour = toNumber(m.group(1));
			if (m.group(2) != null)
				minute = m.group(2).equals("半") ? 30 : toNumber(m.group(3));
			if (period != null && hour < 12 && (period.equals("下午") || period.equals("傍晚") || period.equals("晚上")
					|| (period.equals("中午") && hour < 11)))
				hour += 12;
			if (period != null && hour == 12 && period.equals("凌晨"))
				hour = 0;
		}

		if (end == start)
			return null;
		if (year == null) {
			year = today.get(Calendar.YEAR);
			month = today.get(Calendar.MONTH) + 1;
			day = today.get(Calendar.DAY_OF_MONTH);
		}
		String norm = year + "-" + twoDigits(month) + "-" + twoDigits(day) + " " + twoDigits(hour) + ":" + twoDigits(minute);
		return new TimeUnit(sentence.substring(start, end), start, end, norm);
	}

	private static int skipSpaces(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return i;
	}

	private static String twoDigits(Integer n) {
		if (n == null)
			return "xx";
		return n < 10 ? "0" + n : "" + n;
	}

	/**
	 * Digits (also full width) or Chinese numerals: 十二 is 12, 二十三 is 23, 二〇一九 is 2019.
	 */
	static int toNumber(String s) {
		int result = 0;
		int current = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '十') {
				result += (current == 0 ? 1 : current) * 10;
				current = 0;
				continue;
			}
			int d = "0123456789".indexOf(c);
			if (d < 0)
				d = "０１２３４５６７８９".indexOf(c);
			if (d < 0)
				d = "零一二三四五六七八九".indexOf(c);
			if (d < 0)
				d = c == '〇' ? 0 : 2; // 兩 and 两
			current = current * 10 + d;
		}
		return result + current;
	}
}
