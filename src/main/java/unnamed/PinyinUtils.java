/*
 * Turns text into pinyin with pinyin4j, one char at a time. Each Chinese character is replaced by
 * one lowercase, toneless reading, and every other character is copied unchanged into the same
 * StringBuilder. The output format is set up anew on every call. Null text throws from
 * toCharArray, and empty text returns an empty string.
 */
package unnamed;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {
    /**
     * Chinese characters become their toneless pinyin, each syllable after the first preceded by
     * separator; other characters are kept as they are.
     */
    public static String toPinyin(String text, String separator) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes the vowel ü as the letter v, so syllables use only plain lowercase
        // letters.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // The lookup yields no reading for characters such as digits and Latin letters, so
            // they are copied as they are.
            if (pinyin == null || pinyin.length == 0) {
                result.append(c);
            } else {
                // The separator goes before a syllable whenever anything precedes it, copied
                // characters included, and never after one. With " " as separator, "a李四" gives "a
                // li si" while "李4" gives "li4".
                if (result.length() > 0) {
                    result.append(separator);
                }
                // A character with several readings yields several entries, and only the first is
                // kept.
                result.append(pinyin[0]);
            }
        }
        return result.toString();
    }
}
