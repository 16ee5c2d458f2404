package ru.eldevan.portal;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Принимает FCM-пуш входящего звонка и открывает CallRingingActivity.
 *
 * Payload: data-only с type=incoming_call, call_id, chat_id, caller_name,
 * media.
 */
public class CallPushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        if (data == null) return;
        // Only incoming-call pushes are handled; every other type is ignored.
        if (!"incoming_call".equals(data.get("type"))) return;

        Log.i("CallRing", "пуш входящего звонка получен, call_id=" + data.get("call_id"));

        Intent it = new Intent(this, CallRingingActivity.class);
        // Missing fields are passed as null extras. Bundle.getString with a default then returns
        // that default in CallRingingActivity.
        it.putExtra("call_id",     data.get("call_id"));
        it.putExtra("chat_id",     data.get("chat_id"));
        it.putExtra("caller_name", data.get("caller_name"));
        it.putExtra("media",       data.get("media"));
        // Старт из Service требует NEW_TASK; SINGLE_TOP не создаёт вторую
        // копию, если CallRingingActivity уже наверху.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // If the start fails, the push is dropped and no ringing screen appears.
        try { startActivity(it); } catch (Exception ignored) {}
    }
}
