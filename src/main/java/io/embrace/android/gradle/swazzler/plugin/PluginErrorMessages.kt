package io.embrace.android.gradle.swazzler.plugin

/**
 * Error texts that tell the user what to set, and where.
 */
object PluginErrorMessages {

    /**
     * JvmStatic lets Java call PluginErrorMessages.getNotSetAppIdError() without INSTANCE. The
     * newline and tab lay the block out on its own lines, ready to paste.
     */
    @JvmStatic
    fun getNotSetAppIdError(): String =
        "The Embrace app id is not set. Set it in the embrace {} block of your app's build.gradle:\n" +
            "embrace {\n\tappId = \"<your app id>\"\n}"

    @JvmStatic
    fun getNotSetApiTokenError(): String =
        "The Embrace API token is not set. Set it in the embrace {} block of your app's build.gradle:\n" +
            "embrace {\n\tapiToken = \"<your API token>\"\n}"

    /**
     * Only the token's first characters are shown.
     */
    @JvmStatic
    fun getInvalidApiTokenError(appId: String?, apiToken: String?): String =
        "The Embrace symbol store refused app id=$appId with API token=${apiToken?.take(4)}…. " +
            "Check that appId and apiToken in the embrace {} block of your app's build.gradle " +
            "are the ones of your app."
}
