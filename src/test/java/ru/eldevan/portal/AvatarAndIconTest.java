/*
 * Robolectric tests with native graphics for avatar slots and Font Awesome icons. Each slot test
 * inflates avatar_slot into a bare activity, calls AvatarLoader.show with a photo URL, a name, a
 * role and three flags, and then checks the letter, photo and badge views. Before every test a
 * PortalServer is started that serves src/test/resources, and ApiClient.baseUrl is pointed at it,
 * so photos come from local files. The photo arrives later than show returns, so photoShown runs
 * the main looper until it appears. The placeholder and icon tests call AvatarLoader.placeholder
 * and FaIcon directly.
 */
package ru.eldevan.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import portalstub.PortalServer;

/** Avatar slots, placeholder bitmaps and Font Awesome icons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarAndIconTest {
    private Activity activity;
    private PortalServer server;

    @Before public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new PortalServer(Path.of("src/test/resources"));
        // The first test passes a relative avatar path and still expects a photo, which relies on
        // this base pointing at the served folder.
        ApiClient.baseUrl = server.url();
    }

    /**
     * Stopping the server frees the loopback port that setUp took for this test.
     */
    @After public void tearDown() { server.close(); }

    private FrameLayout slot() {
        // The slot is inflated with a null parent and then set as the activity's whole content, so
        // each call replaces the slot shown before.
        FrameLayout slot = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.avatar_slot, null);
        activity.setContentView(slot);
        return slot;
    }

    private static TextView text(FrameLayout slot, int id) { return slot.findViewById(id); }

    /** Idles the main looper until the letter is hidden by a photo, for at most five seconds. */
    private static boolean photoShown(FrameLayout slot) throws InterruptedException {
        // One hundred rounds of idling plus a 50 ms sleep make up the five-second bound; the sleep
        // gives work off the main thread time to post its result before the next idle.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The initial letter becoming GONE is the sign that the photo has replaced it.
            if (text(slot, R.id.ncAvatarInitial).getVisibility() == View.GONE) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test public void slotShowsBadgesLetterThenPhoto() throws Exception {
        FrameLayout slot = slot();
        // Called with role "Admin" and flags true, true, false, the slot is expected to show the
        // crown badge, the admin badge and the dot.
        AvatarLoader.show(slot, "/avatars/mama.png?v=1", "мама", "Admin", true, true, false);
        assertEquals(View.VISIBLE, text(slot, R.id.ncAvatarPremium).getVisibility());
        assertEquals(FaIcon.glyph(activity, "fa-crown"), text(slot, R.id.ncAvatarPremium).getText().toString());
        assertEquals(View.VISIBLE, text(slot, R.id.ncAvatarAdmin).getVisibility());
        assertEquals(View.VISIBLE, slot.findViewById(R.id.ncAvatarDot).getVisibility());
        // The letter is the upper-cased first character of the name, so "мама" gives "М".
        assertEquals("М", text(slot, R.id.ncAvatarInitial).getText().toString());
        ImageView img = slot.findViewById(R.id.ncAvatarImg);
        // Until the download finishes, the image holds a GradientDrawable rather than a photo.
        assertTrue(img.getDrawable() instanceof GradientDrawable);

        assertTrue(photoShown(slot));
        RoundedBitmapDrawable photo = (RoundedBitmapDrawable) img.getDrawable();
        assertTrue(photo.isCircular());
        // The served test image is 8 pixels wide, which shows the bitmap came from the file.
        assertEquals(8, photo.getBitmap().getWidth());
    }

    @Test public void groupWithoutAvatarGetsUsersIconAndBadgesFollowFlags() {
        FrameLayout slot = slot();
        // An empty URL with the last flag true gives the icon glyph asserted below in place of a
        // letter, and leaves the image empty.
        AvatarLoader.show(slot, "", "Семья", "user", false, false, true);
        assertEquals("\uF0C0", text(slot, R.id.ncAvatarInitial).getText().toString());
        assertNull(((ImageView) slot.findViewById(R.id.ncAvatarImg)).getDrawable());
        assertEquals(View.GONE, text(slot, R.id.ncAvatarPremium).getVisibility());
        assertEquals(View.GONE, text(slot, R.id.ncAvatarAdmin).getVisibility());
        assertEquals(View.GONE, slot.findViewById(R.id.ncAvatarDot).getVisibility());
        // The same slot reused for a person: the letter loses the icon's font and colour.
        AvatarLoader.show(slot, "", "Семья", "user", false, false, false);
        TextView letter = text(slot, R.id.ncAvatarInitial);
        assertEquals("С", letter.getText().toString());
        assertNotEquals(FaIcon.font(activity), letter.getTypeface());
        assertEquals(0xFFFFFFFF, letter.getCurrentTextColor());
    }

    @Test public void nullOrBlankNameGivesQuestionMark() {
        FrameLayout slot = slot();
        // Both a null name and a whitespace-only name fall back to "?".
        AvatarLoader.show(slot, null, null, null, false, false, false);
        assertEquals("?", text(slot, R.id.ncAvatarInitial).getText().toString());
        AvatarLoader.show(slot, null, "   ", null, false, false, false);
        assertEquals("?", text(slot, R.id.ncAvatarInitial).getText().toString());
    }

    @Test public void newKeyDropsOlderDownload() throws Exception {
        FrameLayout slot = slot();
        // This uses an absolute URL with a different query from the first test, so the two tests
        // do not share an address.
        String url = server.url() + "/avatars/mama.png?v=2";
        AvatarLoader.show(slot, url, "мама", null, false, false, false);
        // Changing the slot's key right after show makes the pending download stale, and the test
        // expects its result to be dropped.
        AvatarLoader.setKey(slot, "chat-2");
        // A second slot for the same URL shows the photo once it is downloaded and cached.
        FrameLayout probe = slot();
        AvatarLoader.show(probe, url, "мама", null, false, false, false);
        // Once the probe shows the photo, the download for this URL has finished and its result
        // has been posted.
        assertTrue(photoShown(probe));
        // The extra sleep and idle give any late result for the first slot time to arrive before
        // the check that it was ignored.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The letter is still visible and the drawable is still a GradientDrawable, so the first
        // slot was left untouched.
        assertEquals(View.VISIBLE, text(slot, R.id.ncAvatarInitial).getVisibility());
        assertTrue(((ImageView) slot.findViewById(R.id.ncAvatarImg)).getDrawable() instanceof GradientDrawable);
    }

    @Test public void placeholderIsGradientCircleWithWhiteCapital() {
        // In the 100-pixel placeholder for "борис", the corner pixel (1,1) lies outside the circle
        // and is fully transparent. A pixel near the top edge is opaque but not white, and some
        // pixel on the middle row between x 30 and 69 is pure white from the letter.
        Bitmap bm = AvatarLoader.placeholder("борис", 100);
        assertEquals(100, bm.getWidth());
        assertEquals(100, bm.getHeight());
        assertEquals(0, bm.getPixel(1, 1));
        int edge = bm.getPixel(50, 4);
        assertEquals(0xFF, edge >>> 24);
        assertNotEquals(0xFFFFFFFF, edge);
        boolean white = false;
        for (int x = 30; x < 70 && !white; x++) white = bm.getPixel(x, 50) == 0xFFFFFFFF;
        assertTrue(white);
    }

    @Test public void glyphsComeFromTheMapAndFontFromAssets() {
        // Names are accepted with or without the "fa-" prefix; unknown or empty names give an
        // empty string.
        assertEquals("\uF521", FaIcon.glyph(activity, "fa-crown"));
        assertEquals("\uF521", FaIcon.glyph(activity, "crown"));
        assertEquals("", FaIcon.glyph(activity, "fa-no-such-icon"));
        assertEquals("", FaIcon.glyph(activity, ""));
        assertNotEquals(Typeface.DEFAULT, FaIcon.font(activity));
    }

    @Test public void iconColorFollowsClassThenTheme() {
        // The text-warning and text-danger classes give fixed colours whatever the flag is.
        // Meanwhile "text-muted" with false and null with true give 0xFF172033 and 0xFFE2E8F0,
        // which the test name puts down to the theme.
        assertEquals(0xFFF0AD4E, FaIcon.iconColor("fa-crown text-warning", false));
        assertEquals(0xFFE74C3C, FaIcon.iconColor("text-danger", true));
        assertEquals(0xFF172033, FaIcon.iconColor("text-muted", false));
        assertEquals(0xFFE2E8F0, FaIcon.iconColor(null, true));
    }
}
