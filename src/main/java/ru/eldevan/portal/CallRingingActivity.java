/*
 * Shows an incoming-call screen that can appear over the lock screen, keeps the display on and
 * loops the default ringtone until the user reacts. The call and chat ids read from the launching
 * intent's extras drive both buttons: accept passes a chat URL to MainActivity, and decline
 * reports to the server on a background thread. The accept, decline, back and destroy paths all
 * stop and release the MediaPlayer, and a new intent recreates the screen so it is rebuilt from
 * the new extras.
 */
package ru.eldevan.portal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Полноэкранная активити входящего звонка: всплывает поверх
 * lock-screen, будит экран и играет рингтон.
 *
 * Actions:
 *  - Принять → открывает /chat/<id>?answercall=<callId> в MainActivity.
 *  - Отклонить → POST /api/calls/{id}/decline + стоп рингтона + finish.
 */
public class CallRingingActivity extends Activity {

    /**
     * Null whenever nothing is playing, including after a failed setup, so stopRingtone can be
     * called any number of times.
     */
    private MediaPlayer ringtone;
    private String callId   = "";
    private String chatId   = "";
    /**
     * Set by answer so a second tap cannot launch MainActivity twice.
     */
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Поверх lock-screen + разбудить экран.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later use these activity methods; older versions use the matching window
            // flags below.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        // Пока звонят — экран не гаснет.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_call_ringing);

        // Without extras the ids stay empty and the layout's own texts remain; any "media" value
        // other than "video" is shown as a voice call.
        Bundle a = getIntent().getExtras();
        if (a != null) {
            callId   = a.getString("call_id",     "");
            chatId   = a.getString("chat_id",     "");
            String caller = a.getString("caller_name", "Абонент");
            String media  = a.getString("media",   "audio");

            ((TextView) findViewById(R.id.crName))
                    .setText(caller == null || caller.isEmpty() ? "Абонент" : caller);
            ((TextView) findViewById(R.id.crMedia)).setText(
                    "video".equals(media) ? "Входящий видеозвонок..." : "Входящий звонок...");
        }

        startRingtone();

        // Круглые фоны кнопок рисуем в коде.
        GradientDrawable gAccept = new GradientDrawable();
        gAccept.setColor(0xFF198754); gAccept.setShape(GradientDrawable.OVAL);
        findViewById(R.id.crAccept).setBackground(gAccept);

        GradientDrawable gReject = new GradientDrawable();
        gReject.setColor(0xFFDC3545); gReject.setShape(GradientDrawable.OVAL);
        findViewById(R.id.crDecline).setBackground(gReject);

        findViewById(R.id.crAccept) .setOnClickListener(v -> answer());
        findViewById(R.id.crDecline).setOnClickListener(v -> { stopRingtone(); decline(); finish(); });
    }

    /**
     * A new push while this screen is on top (SINGLE_TOP) rebuilds it for the new call.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // recreate runs onDestroy, which stops the current ringtone, then onCreate, which reads
        // the intent set just above and starts ringing again.
        recreate();
    }

    @Override
    protected void onDestroy() {
        stopRingtone();
        super.onDestroy();
    }

    private void startRingtone() {
        // Системный рингтон по умолчанию в потоке STREAM_RING, по кругу.
        try {
            // Any failure, such as no default ringtone or a prepare error, leaves ringtone null
            // and the screen silent.
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = new MediaPlayer();
            ringtone.setDataSource(this, u);
            ringtone.setAudioStreamType(AudioManager.STREAM_RING);
            ringtone.setLooping(true);
            ringtone.prepare();
            ringtone.start();
        } catch (Exception e) { ringtone = null; }
    }

    private void stopRingtone() {
        if (ringtone != null) {
            // Errors from stop or release are swallowed so the caller can still finish.
            try { ringtone.stop(); ringtone.release(); } catch (Exception ignored) {}
            ringtone = null;
        }
    }

    private void answer() {
        Log.i("CallRing", "answer: нажал Принять, call_id=" + callId);
        if (finished) return;
        finished = true;
        stopRingtone();
        // Открываем /chat/<id> с параметром answercall.
        StringBuilder url = new StringBuilder("/chat/");
        if (!chatId.isEmpty()) url.append(chatId);
        if (callId != null && !callId.isEmpty()) {
            url.append("?answercall=").append(callId);
        }
        Intent mi = new Intent(this, MainActivity.class);
        mi.putExtra("openUrl", url.toString());
        // With SINGLE_TOP, a MainActivity already on top receives the URL through onNewIntent
        // instead of being started again.
        mi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mi);
        finish();
    }

    private void decline() {
        // Сообщаем серверу об отклонении звонка.
        if (callId == null || callId.isEmpty()) return;
        // The request runs on a plain thread that outlives finish; its result and errors are
        // ignored.
        new Thread(() -> {
            try {
                ApiClient.post(CallRingingActivity.this,
                    "/api/calls/" + callId + "/decline", new HashMap<>());
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Back acts the same as the decline button.
     */
    @Override public void onBackPressed() { stopRingtone(); decline(); finish(); }
}
