/*
 * An activity that builds one OkHttp client when created and sends requests through it
 * asynchronously, each answered by a RetryingCallback sharing that client.
 */
package io.embrace.sample.asm;

import android.app.Activity;
import android.os.Bundle;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's screen. No swazzle rule matches it.
 */
public class MainActivity extends Activity {

    private OkHttpClient client;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new OkHttpClient.Builder().build();
    }

    /**
     * Precondition: onCreate has run, since client is null before it.
     */
    void fetch(final Request request) {
        client.newCall(request).enqueue(new RetryingCallback(client));
    }
}
