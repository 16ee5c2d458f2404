package ru.eldevan.portal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Главный экран: портал в WebView. Открывает путь из extra openUrl
 * (например, чат принятого звонка), иначе — корень портала.
 */
public class MainActivity extends Activity {

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Ссылки открываются внутри приложения, а не в браузере.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra("openUrl");
        web.loadUrl(ApiClient.url(path == null || path.isEmpty() ? "/" : path));
    }
}
