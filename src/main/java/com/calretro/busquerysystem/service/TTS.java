package com.calretro.busquerysystem.service;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speech over TextToSpeech. The engine starts asynchronously; the constructor's text is spoken
 * once it is ready. English for nyc, lon and cta, Chinese (Taiwan) otherwise.
 */
public class TTS implements TextToSpeech.OnInitListener {

	TextToSpeech tts;
	Locale mLocale;
	String mTextWhenReady;
	volatile boolean bReady = false;

	public TTS(Context context, String textToSpeakWhenReady, String cityCode) {
		mTextWhenReady = textToSpeakWhenReady;
		if (cityCode != null && (cityCode.equals("nyc") || cityCode.equals("lon") || cityCode.equals("cta")))
			mLocale = Locale.US;
		else
			mLocale = Locale.TAIWAN;
		tts = new TextToSpeech(context, this);
	}

	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS)
			return;
		tts.setLanguage(mLocale);
		bReady = true;
		if (mTextWhenReady != null)
			speak(mTextWhenReady);
	}

	/**
	 * Before the engine is ready the text replaces the one waiting to be spoken.
	 */
	public void speak(String text) {
		if (!bReady) {
			mTextWhenReady = text;
			return;
		}
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	public void shutDown() {
		tts.stop();
		tts.shutdown();
	}
}
