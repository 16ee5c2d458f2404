/*
 * Runs one call from push to answer and prints each step. A local PortalServer becomes
 * ApiClient.baseUrl and MainActivity is launched. A push built from -D system properties then goes
 * through CallPushService, and the ringing screen is accepted, declined or left with Back.
 * CallFlowTest's ringtone registration and view helpers are reused, so the output shows the loaded
 * page, the caller and media lines, whether the ringtone plays, and what the server recorded.
 */
package ru.eldevan.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import portalstub.PortalServer;

/**
 * The start example: Robolectric plays Android and the phone's push service, the stand-in in
 * stubs/ plays the portal server. Input from -D properties: type (incoming_call by default),
 * call_id, chat_id, caller_name, media, and action (accept, decline or back). CI does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ringtone is registered before anything is built, so the ringing screen's player is
        // recorded.
        List<MediaPlayer> players = CallFlowTest.ringtonePlayers(app);

        // try-with-resources stops the server even when the push opens nothing and the method
        // returns early.
        try (PortalServer server = new PortalServer(Path.of("."))) {
            ApiClient.baseUrl = server.url();
            System.out.println("portal stand-in: " + server.url());

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainActivity.class);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
            System.out.println("MainActivity opened: " + CallFlowTest.page(main.get()));

            RemoteMessage.Builder push = new RemoteMessage.Builder("portal@fcm.googleapis.com")
                    .addData("type", System.getProperty("type", "incoming_call"));
            for (String key : new String[] {"call_id", "chat_id", "caller_name", "media"}) {
                if (System.getProperty(key) != null) push.addData(key, System.getProperty(key));
            }
            Robolectric.buildService(CallPushService.class).create().get().onMessageReceived(push.build());
            Intent ringing = shadowOf(app).getNextStartedActivity();
            // A push that starts no activity ends the run here.
            if (ringing == null) {
                System.out.println("push opened nothing");
                return;
            }

            CallRingingActivity screen = Robolectric.buildActivity(CallRingingActivity.class, ringing).setup().get();
            System.out.println("ringing screen: " + CallFlowTest.text(screen, R.id.crName)
                    + " / " + CallFlowTest.text(screen, R.id.crMedia));
            System.out.println("ringtone playing: " + playing(players));

            String action = System.getProperty("action", "accept");
            if ("accept".equals(action)) {
                screen.findViewById(R.id.crAccept).performClick();
                // The intent started by the Accept click is passed as a new intent to the
                // MainActivity launched above, which then loads the chat path.
                main.newIntent(shadowOf(app).getNextStartedActivity());
                System.out.println("MainActivity opened: " + CallFlowTest.page(main.get()));
            } else {
                // Any action other than "accept" or "back" falls through to the Decline button.
                if ("back".equals(action)) screen.onBackPressed();
                else screen.findViewById(R.id.crDecline).performClick();
                System.out.println("server recorded declined call: "
                        + server.declined.poll(5, TimeUnit.SECONDS));
            }
            System.out.println("ringtone playing: " + playing(players));
            System.out.println("ringing screen closed: " + screen.isFinishing());
        }
    }

    private static boolean playing(List<MediaPlayer> players) {
        // Only the first player is checked, which is the one recorded for the single ringing
        // screen built here.
        return !players.isEmpty()
                && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED;
    }
}
