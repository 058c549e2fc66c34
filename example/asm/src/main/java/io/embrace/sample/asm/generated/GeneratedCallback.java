package io.embrace.sample.asm.generated;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Generated code: the okhttp3.Callback rule matches it, but its package is on the class skip list.
 */
public class GeneratedCallback implements Callback {

    @Override
    public void onFailure(final Call call, final IOException e) {
        // On failure the call is cancelled rather than its stack trace printed.
        call.cancel();
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        // Closed without reading, as in FetchCallback.
        response.close();
    }
}
