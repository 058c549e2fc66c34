package io.embrace.sample.asm;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Fetches again after a server error. The okhttp3.Callback rule matches it through its superclass.
 */
public class RetryingCallback extends FetchCallback {

    private final OkHttpClient client;

    RetryingCallback(final OkHttpClient client) {
        this.client = client;
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        if (response.code() >= 500) {
            // The retry uses a plain FetchCallback, so a second server error is not retried: at
            // most one retry.
            client.newCall(call.request()).enqueue(new FetchCallback());
        }
        // The first response is closed whether or not a retry was sent.
        super.onResponse(call, response);
    }
}
