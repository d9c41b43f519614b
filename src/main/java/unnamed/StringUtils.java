/*
 * Static helpers: a null-or-empty test, dp and sp conversion to pixels through the system display
 * metrics, and random opaque colours drawn from one shared Random.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Color;

import java.util.Random;

public class StringUtils {
    private static final Random random = new Random();

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.625 gives 26.25 + 0.5 = 26.75, truncated to 26.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int spToPx(int sp) {
        return (int) (sp * Resources.getSystem().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * An opaque colour whose channels stay below max, so white text on it stays readable.
     */
    public static int randomColor(int max) {
        // nextInt throws IllegalArgumentException when max is zero or negative, so callers must
        // pass at least 1.
        return Color.rgb(random.nextInt(max), random.nextInt(max), random.nextInt(max));
    }
}
