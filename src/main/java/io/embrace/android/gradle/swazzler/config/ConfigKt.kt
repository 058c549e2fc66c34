package io.embrace.android.gradle.swazzler.config

private const val DEFAULT_SYMBOL_STORE_HOST_URL = "https://dsym-store.emb-api.com"
/**
 * The backslash keeps $swazzle a literal string rather than a template.
 */
private const val DEFAULT_SWAZZLER_METHOD_SUFFIX = "\$swazzle"
private const val DEFAULT_SWAZZLER_MANIFEST_DIR = "swazzle"
