package io.embrace.android.gradle.swazzler.plugin.rules

/**
 * Learns, during a transform, which inputs hold classes that needed swazzling, so that a later
 * transform can swazzle only those.
 */
class SmartSwazzlingManager(private val storage: SwazzlerRulesFileStorage)
