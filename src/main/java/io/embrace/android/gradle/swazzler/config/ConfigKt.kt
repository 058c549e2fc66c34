package io.embrace.android.gradle.swazzler.config

internal const val DEFAULT_SYMBOL_STORE_HOST_URL = "https://dsym-store.emb-api.com"
/**
 * The backslash keeps $swazzle a literal string rather than a template.
 */
internal const val DEFAULT_SWAZZLER_METHOD_SUFFIX = "\$swazzle"
internal const val DEFAULT_SWAZZLER_MANIFEST_DIR = "swazzle"
