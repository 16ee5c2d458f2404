/*
 * Supplies Font Awesome glyphs: a typeface loaded from the app's assets and a JSON map from class
 * names to code points. Both are loaded lazily on first use and kept in static fields, so every
 * later call reuses them. If loading fails, the code logs it and stores a fallback (the default
 * typeface or an empty map), so the load is not retried and glyph then returns "". Callers set
 * font on a TextView and then set text from glyph; iconColor picks a colour from CSS class text
 * and the theme.
 */
package ru.eldevan.portal;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Иконки Font Awesome: шрифт fonts/fa-solid-900.ttf из assets и маппинг
 * fa-классов в unicode codepoints (assets/fa-icons.json).
 *
 * Использование:
 *   TextView t = ...;
 *   t.setTypeface(FaIcon.font(context));
 *   t.setText(FaIcon.glyph(context, "fa-xmark"));
 */
public final class FaIcon {
    private static final String TAG = "FamilyPortal.FaIcon";
    private static Typeface typeface;
    private static JSONObject map;

    private FaIcon() {}

    private static Typeface typeface(Context ctx) {
        if (typeface == null) {
            try {
                // The typeface is created once per process from whichever Context first asks;
                // later calls ignore their ctx.
                typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/fa-solid-900.ttf");
            } catch (Exception e) {
                Log.e(TAG, "createFromAsset failed: " + e.getMessage());
                typeface = Typeface.DEFAULT;
            }
        }
        return typeface;
    }

    private static JSONObject map(Context ctx) {
        if (map == null) {
            try (InputStream in = ctx.getAssets().open("fa-icons.json");
                 BufferedReader r = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
                map = new JSONObject(sb.toString());
            } catch (Exception e) {
                Log.e(TAG, "load map failed: " + e.getMessage());
                map = new JSONObject();
            }
        }
        return map;
    }

    /**
     * Преобразовать fa-класс ("fa-circle") в String для TextView.setText.
     * Возвращает пустую строку, если класс неизвестен.
     */
    public static String glyph(Context ctx, String faName) {
        if (faName == null || faName.isEmpty()) return "";
        // Bare names are accepted; for example, "circle" is looked up as "fa-circle".
        if (!faName.startsWith("fa-")) faName = "fa-" + faName;
        JSONObject m = map(ctx);
        // A missing key or a value that isn't numeric gives 0. Any result outside 1..0xFFFF is
        // rejected, so the returned string is always a single char.
        int cp = m.optInt(faName, 0);
        if (cp <= 0 || cp > 0xFFFF) return "";
        return new String(Character.toChars(cp));
    }

    public static Typeface font(Context ctx) {
        return typeface(ctx);
    }

    /** Цвет иконки по CSS-классу (text-warning, text-danger), иначе —
     *  по теме. */
    public static int iconColor(String cssClass, boolean dark) {
        // A null class gets the same theme colour as a class with no known marker. Warning is
        // tested first, so a class string containing both markers gets the warning colour.
        if (cssClass == null) return dark ? 0xFFE2E8F0 : 0xFF172033;
        if (cssClass.contains("text-warning")) return 0xFFF0AD4E;
        if (cssClass.contains("text-danger"))  return 0xFFE74C3C;
        return dark ? 0xFFE2E8F0 : 0xFF172033;
    }
}
