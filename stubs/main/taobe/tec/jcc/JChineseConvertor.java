// Stand-in for taobe.tec.jcc.JChineseConvertor (JCC library, not served): traditional to simplified Chinese through
// the platform's ICU transliterator "Traditional-Simplified".
package taobe.tec.jcc;

import android.icu.text.Transliterator;
import java.io.IOException;

public class JChineseConvertor {
	private static JChineseConvertor instance;
	private final Transliterator t2s = Transliterator.getInstance("Traditional-Simplified");

	private JChineseConvertor() {
	}

	public static synchronized JChineseConvertor getInstance() throws IOException {
		if (instance == null)
			instance = new JChineseConvertor();
		return instance;
	}

	public String t2s(String s) {
		return t2s.transliterate(s);
	}
}
