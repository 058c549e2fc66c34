package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.Logger

/**
 * Learns, during a transform, which inputs hold classes that needed swazzling, so that a later
 * transform can swazzle only those.
 */
class SmartSwazzlingManager(private val storage: SwazzlerRulesFileStorage) {

    /**
     * One logger for the class.
     */
    private val logger = Logger.newLogger(SmartSwazzlingManager::class.java)

    /**
     * The inputs learned for each variant whose transform went over all of its inputs.
     */
    private val learnedRules = mutableMapOf<String, MutableSet<String>>()

    /**
     * The stored rules of the variant: the only inputs its transform swazzles. Null when none are
     * stored, and the transform looks at every input.
     */
    fun getRules(variant: String): Set<String>? = storage.read(variant)

    /**
     * Called by a transform that goes over every input of the variant with no rules: what it
     * swazzles from now on is learned.
     */
    @Synchronized
    fun startLearning(variant: String) {
        // Starting again drops whatever was learned earlier for the variant in this build.
        learnedRules[variant] = mutableSetOf()
    }

    /**
     * Called by the transform for an input that held a class it swazzled.
     */
    @Synchronized
    fun onInputSwazzled(variant: String, input: String) {
        // Ignored for a variant that is not learning, so a transform that works from stored rules
        // adds nothing.
        learnedRules[variant]?.add(input)
    }

    /**
     * Stores the rules learned for the variant. Nothing is stored when no transform went over all
     * of its inputs in this build, since the rules would then name too little.
     */
    @Synchronized
    fun storeRules(variant: String): Boolean {
        // Null means no full pass ran. An empty set is still written, and it reads back as an
        // empty set, so the next transform swazzles no input.
        val rules = learnedRules[variant]
        if (rules == null) {
            logger.warn("No swazzling rules were learned for variant=$variant, as its transform did not go over all of its inputs in this build. Nothing stored.")
            return false
        }
        storage.write(variant, rules)
        logger.info("Stored swazzling rules for variant=$variant: $rules")
        return true
    }

    /**
     * Deletes the stored rules of the variant, so its next transform looks at every input again.
     */
    @Synchronized
    fun cleanRules(variant: String): Boolean {
        // Dropping the learned rules too means a later storeRules in this build stores nothing.
        learnedRules.remove(variant)
        return storage.delete(variant)
    }

    /**
     * Deletes all that the plugin keeps for the variant in the project's build.
     */
    @Synchronized
    fun cleanProject(variant: String): Boolean {
        learnedRules.remove(variant)
        return storage.deleteAll(variant)
    }
}
