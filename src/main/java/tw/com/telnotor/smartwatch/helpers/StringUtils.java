package tw.com.telnotor.smartwatch.helpers;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns styled text into HTML and back, with the platform's Html option flags.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String toHtml(Spanned text, int option) {
        return Html.toHtml(text, option);
    }

    public static Spanned fromHtml(String html, int flags) {
        return Html.fromHtml(html, flags);
    }
}
