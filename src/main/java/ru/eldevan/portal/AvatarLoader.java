/*
 * Fills an avatar slot (a FrameLayout holding an image, an initial letter, badge icons and an
 * online dot) with either a downloaded photo or a round gradient behind the name's first letter,
 * and can also render that gradient placeholder into a standalone Bitmap. show sets the badges and
 * placeholder at once, then checks a shared in-memory bitmap cache, and otherwise downloads on a
 * small shared thread pool and posts the decoded photo back to the UI thread. The slot's view tag
 * holds the URL of the latest request, so a download that finishes after the slot was reassigned
 * is dropped; setKey lets callers change that tag. Gradient colours come from a static table keyed
 * by lowercase letter, with one default pair for anything else.
 */
package ru.eldevan.portal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Загрузчик аватаров чатов/пользователей. Если avatar_url пустой или
 * недоступен, показываем градиент с первой буквой имени.
 */
public class AvatarLoader {
    private static final String TAG = "FamilyPortal.Avatar";

    // Размер кэша — 1/16 от heap'а, но не меньше 4 МБ.
    private static final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 16);
    /**
     * The cache is measured in bytes through sizeOf, not by entry count. Example: a 256 MB heap
     * gives 16 MB, while a 48 MB heap gives 3 MB, which is raised to the 4 MB floor. A 200×200
     * ARGB_8888 bitmap counts as 200·200·4 = 160000 bytes. The cache is static, so every slot
     * shares it for the life of the process.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            Math.max(MAX_MEMORY, 4 * 1024 * 1024)) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value == null ? 0 : value.getByteCount();
        }
    };

    /**
     * Downloads share three worker threads; further requests queue until a thread is free.
     */
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(3);

    /** Градиенты-плейсхолдеры. Ключ — буква. */
    private static final HashMap<String, int[]> GRADIENTS = new HashMap<>();
    static {
        // Русские буквы
        put('а', 0xFFF093FB, 0xFFF5576C);
        put('б', 0xFF4FACFE, 0xFF00F2FE);
        put('в', 0xFF43E97B, 0xFF38F9D7);
        put('г', 0xFFFA709A, 0xFFFEE140);
        put('д', 0xFFA18CD1, 0xFFFBC2EB);
        put('е', 0xFFFFECD2, 0xFFFCB69F);
        put('ё', 0xFF89F7FE, 0xFF66A6FF);
        put('ж', 0xFFF6D365, 0xFFFDA085);
        put('з', 0xFF84FAB0, 0xFF8FD3F4);
        put('и', 0xFFA1C4FD, 0xFFC2E9FB);
        put('й', 0xFFFBC2EB, 0xFFA6C1EE);
        put('к', 0xFFFDCBF1, 0xFFE6DEE9);
        put('л', 0xFFE0C3FC, 0xFF8EC5FC);
        put('м', 0xFFF5576C, 0xFFFF6B81);
        put('н', 0xFF667EEA, 0xFF764BA2);
        put('о', 0xFF89F7FE, 0xFF66A6FF);
        put('п', 0xFFF093FB, 0xFFF5576C);
        put('р', 0xFF43E97B, 0xFF38F9D7);
        put('с', 0xFFFA709A, 0xFFFEE140);
        put('т', 0xFFA18CD1, 0xFFFBC2EB);
        put('у', 0xFFFFECD2, 0xFFFCB69F);
        put('ф', 0xFF89F7FE, 0xFF66A6FF);
        put('х', 0xFFF6D365, 0xFFFDA085);
        put('ц', 0xFF84FAB0, 0xFF8FD3F4);
        put('ч', 0xFFA1C4FD, 0xFFC2E9FB);
        put('ш', 0xFFFBC2EB, 0xFFA6C1EE);
        put('щ', 0xFFFDCBF1, 0xFFE6DEE9);
        put('ъ', 0xFFE0C3FC, 0xFF8EC5FC);
        put('ы', 0xFFF5576C, 0xFFFF6B81);
        put('ь', 0xFF667EEA, 0xFF764BA2);
        put('э', 0xFF89F7FE, 0xFF66A6FF);
        put('ю', 0xFFF093FB, 0xFFF5576C);
        put('я', 0xFF43E97B, 0xFF38F9D7);
        // Английские
        put('a', 0xFFF093FB, 0xFFF5576C);
        put('b', 0xFF4FACFE, 0xFF00F2FE);
        put('c', 0xFF43E97B, 0xFF38F9D7);
        put('d', 0xFFFA709A, 0xFFFEE140);
        put('e', 0xFFA18CD1, 0xFFFBC2EB);
        put('f', 0xFFFFECD2, 0xFFFCB69F);
        put('g', 0xFF89F7FE, 0xFF66A6FF);
        put('h', 0xFFF6D365, 0xFFFDA085);
        put('i', 0xFF84FAB0, 0xFF8FD3F4);
        put('j', 0xFFA1C4FD, 0xFFC2E9FB);
        put('k', 0xFFFBC2EB, 0xFFA6C1EE);
        put('l', 0xFFFDCBF1, 0xFFE6DEE9);
        put('m', 0xFFE0C3FC, 0xFF8EC5FC);
        put('n', 0xFFF5576C, 0xFFFF6B81);
        put('o', 0xFF667EEA, 0xFF764BA2);
        put('p', 0xFF89F7FE, 0xFF66A6FF);
        put('q', 0xFFF093FB, 0xFFF5576C);
        put('r', 0xFF43E97B, 0xFF38F9D7);
        put('s', 0xFFFA709A, 0xFFFEE140);
        put('t', 0xFFA18CD1, 0xFFFBC2EB);
        put('u', 0xFFFFECD2, 0xFFFCB69F);
        put('v', 0xFF89F7FE, 0xFF66A6FF);
        put('w', 0xFFF6D365, 0xFFFDA085);
        put('x', 0xFF84FAB0, 0xFF8FD3F4);
        put('y', 0xFFA1C4FD, 0xFFC2E9FB);
        put('z', 0xFFFBC2EB, 0xFFA6C1EE);
    }
    /**
     * Keys are stored lowercased with Locale.ROOT so they match the lowercased letter that show
     * and placeholder look up; putting a letter a second time would replace its earlier pair.
     */
    private static void put(char k, int c1, int c2) {
        GRADIENTS.put(String.valueOf(k).toLowerCase(Locale.ROOT), new int[]{c1, c2});
    }

    public interface Callback { void onLoaded(); }

    /**
     * Проставляет аватарку или заглушку-градиент с буквой в слот аватара,
     * а также значки премиума, админа и точку онлайна.
     *
     * Lays out the avatar slot in a fixed order: badges first, then either the group icon or the
     * letter placeholder, then an optional async photo. The placeholder is set before any
     * download, so a failed load still leaves the letter in place.
     */
    public static void show(FrameLayout root, String avatarUrl, String displayName,
                            String role, boolean premium, boolean online, boolean isGroup) {
        // A null slot is ignored; each child view may be absent from the layout, so each one is
        // null-checked on its own below.
        if (root == null) return;
        ImageView img = root.findViewById(R.id.ncAvatarImg);
        TextView initial = root.findViewById(R.id.ncAvatarInitial);
        TextView premiumEl = root.findViewById(R.id.ncAvatarPremium);
        TextView adminEl = root.findViewById(R.id.ncAvatarAdmin);
        View dot = root.findViewById(R.id.ncAvatarDot);

        if (premiumEl != null) {
            premiumEl.setTypeface(FaIcon.font(root.getContext()));
            premiumEl.setText(FaIcon.glyph(root.getContext(), "fa-crown"));
            premiumEl.setVisibility(premium ? View.VISIBLE : View.GONE);
        }
        if (adminEl != null) {
            adminEl.setTypeface(FaIcon.font(root.getContext()));
            adminEl.setText(FaIcon.glyph(root.getContext(), "fa-shield-halved"));
            // Only the role "admin", in any letter case, shows the shield; a null role gives false
            // instead of throwing.
            boolean isAdmin = "admin".equalsIgnoreCase(role);
            adminEl.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        }
        if (dot != null) dot.setVisibility(online ? View.VISIBLE : View.GONE);

        // Иконка группы, если у группы нет аватарки.
        if (isGroup && (avatarUrl == null || avatarUrl.isEmpty())) {
            // Clears any earlier photo or gradient so only the group glyph shows.
            if (img != null) img.setImageDrawable(null);
            if (initial != null) {
                initial.setTypeface(FaIcon.font(root.getContext()));
                initial.setText(FaIcon.glyph(root.getContext(), "fa-users"));
                initial.setTextColor(0xFF0D6EFD);
                initial.setTextSize(22f);
                initial.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Example: "  борис" gives "б"; a blank name gives "?", which has no table entry and so
        // takes the default colour pair.
        String letter = displayName == null ? "?" : firstChar(displayName);

        // Мгновенная заглушка — гарантирует что даже при падении загрузки
        // аватара в кружке осталась буква, а не пустота.
        if (img != null) {
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    GRADIENTS.getOrDefault(letter.toLowerCase(Locale.ROOT),
                            new int[]{0xFF667EEA, 0xFF764BA2}));
            // GradientDrawable limits the radius to half the shorter side, so this large value
            // draws a circle in a square view of any size.
            gd.setCornerRadius(10000f);
            img.setImageDrawable(gd);
        }
        if (initial != null) {
            // A reused slot may still hold the group icon's font, colour and size.
            initial.setTypeface(Typeface.DEFAULT);
            initial.setTextColor(0xFFFFFFFF);
            initial.setTextSize(20f);
            initial.setText(letter.toUpperCase(Locale.ROOT));
            initial.setVisibility(View.VISIBLE);
        }

        // With no URL the placeholder stays and the tag is left unchanged.
        if (avatarUrl == null || avatarUrl.isEmpty()) return;

        // URLs starting with "http" are used as they are; anything else goes through
        // ApiClient.url. The result is both the cache key and the tag value.
        final String url = avatarUrl.startsWith("http") ? avatarUrl : ApiClient.url(avatarUrl);
        // Set before the cache check, so a cache hit also marks the slot as belonging to this URL.
        root.setTag(url);                                // старые запросы не затрут новый
        final Context ctx = root.getContext();

        final Bitmap cached = CACHE.get(url);
        // A cache hit is applied right away on the calling thread and skips the download and the
        // tag checks.
        if (cached != null) { applyImage(ctx, img, initial, cached); return; }

        EXEC.execute(() -> {
            try {
                byte[] data = ApiClient.download(ctx, url);
                // Empty or undecodable responses return silently and leave the letter; failures
                // are not cached, so the next show tries the download again.
                if (data == null || data.length == 0) return;
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bm == null) return;
                // Cached before the tag check, so a photo whose slot has since moved on still
                // serves the next request for the same URL.
                CACHE.put(url, bm);
                // Если за время загрузки слот уже переназначили — пропускаем.
                if (root.getTag() == null || !url.equals(String.valueOf(root.getTag()))) return;
                // View updates must run on the main thread, so the result is posted to the root
                // view; the tag is checked again there, as the slot may be reassigned meanwhile.
                root.post(() -> {
                    // String.valueOf turns a null tag into "null", which never equals a real URL,
                    // so a cleared tag also cancels the update.
                    if (url.equals(String.valueOf(root.getTag()))) applyImage(ctx, img, initial, bm);
                });
            } catch (IOException e) { /* остаётся буква */ }
            catch (RuntimeException ignored) {}
        });
    }

    /**
     * Swaps the placeholder for the photo cropped to a circle and hides the letter; show calls it
     * on the UI thread, directly on a cache hit or through root.post after a download.
     */
    private static void applyImage(Context ctx, ImageView img, TextView initial, Bitmap bm) {
        if (img != null) {
            RoundedBitmapDrawable rd =
                    RoundedBitmapDrawableFactory.create(ctx.getResources(), bm);
            rd.setCircular(true);
            img.setImageDrawable(rd);
        }
        if (initial != null) initial.setVisibility(View.GONE);
    }

    /**
     * Trims first so leading spaces never become the letter, and returns one lowercase character,
     * or "?" for blank input.
     */
    private static String firstChar(String s) {
        String t = s.trim();
        return t.isEmpty() ? "?" : String.valueOf(t.charAt(0)).toLowerCase(Locale.ROOT);
    }

    /** Задаёт тег слота, чтобы отложенная загрузка старого url не легла
     *  поверх новой аватарки. */
    public static void setKey(FrameLayout root, String key) {
        // A null key becomes "", which, like any value that is not the pending URL, makes
        // downloads still running for this slot discard their result.
        root.setTag(key == null ? "" : key);
    }

    /** Сгенерировать Bitmap-градиент-заглушку с буквой. */
    public static Bitmap placeholder(String name, int sizePx) {
        // Draws the same gradient circle as show, plus a bold white letter, into a new square
        // bitmap that is not cached; createBitmap throws if sizePx is zero or negative.
        Bitmap bm = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                GRADIENTS.getOrDefault(firstChar(name).toLowerCase(Locale.ROOT),
                        new int[]{0xFF667EEA, 0xFF764BA2}));
        // Half the side gives an exact circle; example: 96 px gives radius 48 and, below, a text
        // size of 43.2 px.
        gd.setCornerRadius(sizePx / 2f);
        gd.setBounds(0, 0, sizePx, sizePx);
        gd.draw(canvas);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(sizePx * 0.45f);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // down until the glyph is centred vertically. Example: ascent −40 and descent 10 at size
        // 96 give 48 − (−15) = 63.
        float baseline = canvas.getHeight() / 2f - (p.descent() + p.ascent()) / 2f;
        canvas.drawText(firstChar(name).toUpperCase(Locale.ROOT),
                canvas.getWidth() / 2f, baseline, p);
        return bm;
    }
}
