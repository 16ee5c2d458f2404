/*
 * Robolectric tests of the incoming-call path as a phone runs it. push builds a RemoteMessage,
 * hands it to a freshly created CallPushService and returns the activity start that the service
 * requested; ring builds CallRingingActivity from that intent. The tests check the ringing
 * screen's text, its lock-screen and keep-screen-on flags and its button styling. They also check
 * that the ringtone player is started and ended, that Accept opens MainActivity on the chat, and
 * that Decline or Back sends the call id to PortalServer, whose declined queue the tests poll.
 */
package ru.eldevan.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import portalstub.PortalServer;

/** Push → ringing screen → Accept / Decline, as the phone runs them. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<MediaPlayer> players;
    private PortalServer server;

    @Before public void setUp() throws Exception {
        // Serving the working directory is enough here, since these tests only use the decline
        // endpoint.
        server = new PortalServer(Path.of("."));
        ApiClient.baseUrl = server.url();
        // This must run before any ringing screen is built, because only players created after the
        // listener is set are recorded.
        players = ringtonePlayers(app);
    }

    /** Registers the default ringtone, as a phone holds one (Robolectric plays only registered
     *  sources), and gives the list of media players made from then on. */
    static List<MediaPlayer> ringtonePlayers(Application app) {
        List<MediaPlayer> players = new ArrayList<>();
        // Robolectric plays only data sources that have MediaInfo; this one has a 30000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The listener is set through a static method, so the list collects every player created
        // after this call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    @After public void tearDown() { server.close(); }

    private Intent push(String type, String callId, String caller, String media) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("portal@fcm.googleapis.com");
        // A null type sends a message with no data at all, to check that an empty push is ignored.
        if (type != null) b.addData("type", type).addData("call_id", callId)
                .addData("chat_id", "7").addData("caller_name", caller).addData("media", media);
        Robolectric.buildService(CallPushService.class).create().get().onMessageReceived(b.build());
        // This gives null when the service started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private CallRingingActivity ring(String callId, String caller, String media) {
        return Robolectric.buildActivity(CallRingingActivity.class,
                push("incoming_call", callId, caller, media)).setup().get();
    }

    static String text(CallRingingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ShadowMediaPlayer.State ringtoneState() {
        // The newest player belongs to the screen built last.
        return shadowOf(players.get(players.size() - 1)).getState();
    }

    @Test public void pushRingsFullScreen() {
        Intent it = push("incoming_call", "42", "Мама", "video");
        // The intent targets CallRingingActivity and passes chat_id on from the push.
        assertEquals(CallRingingActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("7", it.getStringExtra("chat_id"));
        CallRingingActivity a = Robolectric.buildActivity(CallRingingActivity.class, it).setup().get();

        assertEquals("Мама", text(a, R.id.crName));
        // Media "video" gives the video-call line, and "audio" gives the plain call line.
        assertEquals("Входящий видеозвонок...", text(a, R.id.crMedia));
        // The screen must show over the lock screen and wake the display.
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());
        assertTrue((a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, ringtoneState());
        // The first player loops on STREAM_RING.
        assertTrue(players.get(0).isLooping());
        assertEquals(AudioManager.STREAM_RING, shadowOf(players.get(0)).getTheAudioStreamType());
        GradientDrawable accept = (GradientDrawable) a.findViewById(R.id.crAccept).getBackground();
        GradientDrawable decline = (GradientDrawable) a.findViewById(R.id.crDecline).getBackground();
        // Both buttons are drawn as ovals, green for accept and red for decline.
        assertEquals(GradientDrawable.OVAL, accept.getShape());
        assertEquals(0xFF198754, accept.getColor().getDefaultColor());
        assertEquals(0xFFDC3545, decline.getColor().getDefaultColor());
    }

    @Test public void secondPushRebuildsTheScreenWithOneRingtone() {
        ActivityController<CallRingingActivity> c = Robolectric.buildActivity(CallRingingActivity.class,
                push("incoming_call", "42", "Мама", "audio")).setup();
        CallRingingActivity first = c.get();
        // A second push to the open screen replaces its intent with call 43.
        c.newIntent(push("incoming_call", "43", "Папа", "video"));
        assertEquals("43", first.getIntent().getStringExtra("call_id"));
        // Android rebuilds the screen from that intent; Robolectric's rebuild takes the first one.
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the screen instance has been replaced.
        assertNotSame(first, c.get());
        // Only one ringtone is left playing: the old player has reached END while the newest is
        // STARTED.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, ringtoneState());
    }

    @Test public void otherPushesOpenNothing() {
        // A push with a non-call type and a push with no data both start nothing.
        assertNull(push("chat_message", "42", "Мама", "video"));
        assertNull(push(null, null, null, null));
    }

    @Test public void emptyCallerIsAbonentOnAudioCall() {
        CallRingingActivity a = ring("42", "", "audio");
        // An empty caller name falls back to "Абонент".
        assertEquals("Абонент", text(a, R.id.crName));
        assertEquals("Входящий звонок...", text(a, R.id.crMedia));
    }

    @Test public void acceptOpensChatOnce() {
        CallRingingActivity a = ring("42", "Мама", "audio");
        a.findViewById(R.id.crAccept).performClick();
        // Accept ends the ringtone and finishes the screen.
        assertEquals(ShadowMediaPlayer.State.END, ringtoneState());
        assertTrue(a.isFinishing());
        // The MainActivity intent is taken now, so the second click can be shown to start nothing.
        Intent main = shadowOf(app).getNextStartedActivity();
        a.findViewById(R.id.crAccept).performClick();
        // A second tap after finishing must not open the chat again.
        assertNull(shadowOf(app).getNextStartedActivity());

        // MainActivity loads the chat from the push, 7, with answercall set to the call id 42.
        assertEquals(server.url() + "/chat/7?answercall=42",
                page(Robolectric.buildActivity(MainActivity.class, main).setup().get()));
    }

    static String page(MainActivity m) {
        // MainActivity sets its WebView as the whole content, so the WebView is the first child of
        // android.R.id.content.
        ViewGroup content = m.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test public void mainScreenOpensPortalThenGivenPath() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Without openUrl the root "/" is loaded, and a later intent carrying openUrl loads that
        // path in the same WebView.
        assertEquals(server.url() + "/", page(c.get()));
        c.newIntent(new Intent(app, MainActivity.class).putExtra("openUrl", "/chat/9"));
        assertEquals(server.url() + "/chat/9", page(c.get()));
    }

    @Test public void declineAndBackTellTheServer() throws Exception {
        CallRingingActivity a = ring("42", "Мама", "audio");
        a.findViewById(R.id.crDecline).performClick();
        assertTrue(a.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, ringtoneState());
        // The test waits up to five seconds for the id to reach the server's queue.
        assertEquals("42", server.declined.poll(5, TimeUnit.SECONDS));

        CallRingingActivity b = ring("43", "Мама", "audio");
        // Back counts as a decline too and sends call 43.
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, ringtoneState());
        assertEquals("43", server.declined.poll(5, TimeUnit.SECONDS));
    }

    @Test public void declineWithoutCallIdSendsNothing() throws Exception {
        CallRingingActivity a = ring("", "Мама", "audio");
        a.findViewById(R.id.crDecline).performClick();
        assertTrue(a.isFinishing());
        // With an empty call id, nothing has reached the server after half a second.
        assertNull(server.declined.poll(500, TimeUnit.MILLISECONDS));
    }
}
