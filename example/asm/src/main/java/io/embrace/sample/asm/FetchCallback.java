/*
 * Handles the outcome of an enqueued OkHttp call by printing a failure's exception and closing a
 * response.
 */
package io.embrace.sample.asm;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reads a fetch's response. The okhttp3.Callback rule matches it.
 */
public class FetchCallback implements Callback {

    @Override
    public void onFailure(final Call call, final IOException e) {
        e.printStackTrace();
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        // The body is closed unread, which releases the response's resources.
        response.close();
    }
}
