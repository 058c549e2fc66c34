package io.embrace.android.gradle.swazzler.constant;

import okhttp3.MediaType;

/**
 * Media types of the plugin's uploads.
 */
public final class HttpConstants {

    /**
     * Parsed once when the class loads; the literal is well formed, so parse returns a media type,
     * not null.
     */
    public static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain");

    private HttpConstants() {
    }
}
