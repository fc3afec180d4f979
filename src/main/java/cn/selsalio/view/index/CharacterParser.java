/*
 * Converts a string to toneless lowercase pinyin one character at a time, through one shared
 * pinyin4j output format that is configured once when the lazily created single instance is built.
 */
package cn.selsalio.view.index;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese characters into pinyin (pinyin4j), e.g. "张三" gives "zhangsan". Other characters
 * are kept as they are.
 */
public class CharacterParser {

	private static CharacterParser instance;

	private final HanyuPinyinOutputFormat format;

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so the output uses only plain ASCII letters.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	/** The pinyin of a name, without tones; the first reading of a character is used. */
	public String getSelling(String chs) {
		// A null name gives an empty string, so callers such as PinyinComparator can compare
		// without checking for null.
		if (chs == null) {
			return "";
		}
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] readings = null;
			// Characters up to 127 are ASCII and are copied without asking pinyin4j. For
			// non-Chinese characters above that, pinyin4j gives null, which also falls through to
			// the plain copy below.
			if (c > 127) {
				try {
					readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// The format is fixed in the constructor, so this exception is not expected;
					// if it happens, the character is kept as it is.
					readings = null;
				}
			}
			if (readings != null && readings.length > 0) {
				buffer.append(readings[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
