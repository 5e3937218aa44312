package com.calretro.busquery.time;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/** A spoken train query's date and time become "yyyy-MM-dd HH:mm" and a <TIME> tag. */
public class TimeNormalizerTest {

	@Test
	public void dateAndTimeOfASentence() {
		TimeNormalizer.loadModel();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());

		TimeExtractResult r = new ExtractTimeTag().parseSentence("我要搭明天下午3 點半台北到台中的自強號", "<TIME>");
		assertEquals(1, r.getTimeUnits().length);
		TimeUnit u = r.getTimeUnits()[0];
		assertEquals("明天下午3 點半", u.Time_Expression);
		assertEquals(date + " 15:30", u.Time_Norm);
		assertEquals("我要搭<TIME>台北到台中的自強號", r.taggedSentence);
		assertEquals("台北到台中<TIME>", new ExtractTimeTag().parseSentence("台北到台中明天下午3點", "<TIME>").taggedSentence);

		assertEquals(date + " xx:xx", new TimeNormalizer().parse("明天台北到台中")[0].Time_Norm);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "-02-10 16:xx",
				new TimeNormalizer().parse("2月10號下午四點到台中")[0].Time_Norm);
		// numbers without a time word, such as the tags of stations, are no time
		assertEquals(0, new TimeNormalizer().parse("<LOCATION>#1#到<LOCATION>#2#的123").length);
	}
}
