/*
 * Holds the shared state for one Gradle project's plugin run, built once from the config, the
 * project and the two extensions. The constructor creates an HTTP client, a smart swazzling
 * manager and a swazzle manifest loaded from YAML resources. Later build steps record one
 * BuildInfo per variant and set the swazzler configuration before reading them back. Reading the
 * swazzler configuration before it has been set gives a fresh default each time instead of
 * failing.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

public final class Context {

    /**
     * isDebugMode reads this environment variable on every call rather than caching it.
     */
    private static final String ENV_EMBRACE_SWAZZLER_MODE = "EMBRACE_SWAZZLER_MODE";
    private static final Long NETWORK_WRITE_TIMEOUT_SECONDS = 60L;

    private static final Logger logger = Logger.newLogger(Context.class);

    private final Project project;
    private final Config config;
	private final SwazzlerExtension swazzlerExtension;
    private final EmbraceExtension embraceExtension;
    private final EmbraceVariantsConfig embraceVariantsConfig;
    private final OkHttpClient okHttpClient;

    /**
     * Keyed by variant, so registering a second BuildInfo for the same variant replaces the first.
     */
    private final Map<BaseVariant, BuildInfo> buildInfos = new HashMap<>();
    private final SmartSwazzlingManager smartSwazzlingManager;
    private final SwazzleManifest swazzleManifest;
    /**
     * The only field not set in the constructor; it stays null until setSwazzlerConfiguration is
     * called.
     */
    private SwazzlerConfiguration swazzlerConfiguration;

    /**
     * Only config and project are checked for null; the extensions are stored as given.
     */
    public Context(
        final Config config,
        final Project project,
        final boolean disableSwazzlingRules,
		final SwazzlerExtension swazzlerExt, final EmbraceExtension embraceExt) {
        Validate.notNull(config, "Config is null.");
        Validate.notNull(project, "Project is null.");

        this.embraceVariantsConfig = new EmbraceVariantsConfig();
        // Only the write timeout is set here, so read and connect timeouts keep the client's own
        // settings.
        this.okHttpClient = new OkHttpClient.Builder()
            .writeTimeout(NETWORK_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();

        this.project = project;
        this.config = config;

        project.getLogger().debug("Initializing smart swazzling manager");
        this.smartSwazzlingManager = new SmartSwazzlingManager(
            new SwazzlerRulesFileStorage(project));

        project.getLogger().debug("Initializing swazzle manifest");
        // When disableSwazzlingRules is true no YAML rule files are read, and the manifest keeps
        // only the method suffix and version. A failure while building it propagates out of this
        // constructor.
        this.swazzleManifest = SwazzleManifest.buildManifest(this.config, disableSwazzlingRules);

        this.embraceExtension = embraceExt;
        this.swazzlerExtension = swazzlerExt;
    }

    public Config getConfig() {
        return this.config;
    }

    public Project getProject() {
        return this.project;
    }

    public EmbraceExtension getEmbraceExtension() {
        return this.embraceExtension;
    }

	public SwazzlerExtension getSwazzlerExtension() {
		return this.swazzlerExtension;
	}

    public EmbraceVariantsConfig getEmbraceVariantsConfig() {
        return this.embraceVariantsConfig;
    }

    public OkHttpClient getOkHttpClient() {
        return this.okHttpClient;
    }

    public SmartSwazzlingManager getSmartSwazzlingManager() {
        return this.smartSwazzlingManager;
    }

    public SwazzleManifest getSwazzleManifest() {
        return this.swazzleManifest;
    }

    public boolean isDebugMode() {
        // The match is exact and case-sensitive: "debug" or an unset variable both give false.
        return "DEBUG".equals(System.getenv(ENV_EMBRACE_SWAZZLER_MODE));
    }

    public BuildInfo getBuildInfo(BaseVariant variant) {
        Validate.notNull(variant, "Variant is null.");

        // Returns null for a variant whose BuildInfo was never registered.
        return this.buildInfos.get(variant);
    }

    public void registerBuildInfo(BuildInfo buildInfo) {
        Validate.notNull(buildInfo, "BuildInfo is null.");
        // The key comes from the BuildInfo itself, so it must carry the variant that callers later
        // pass to getBuildInfo.
        this.buildInfos.put(buildInfo.getVariant(), buildInfo);
        logger.debug(String.format("Registered BuildInfo: %s.", buildInfo));
    }

    public void setSwazzlerConfiguration(SwazzlerConfiguration swazzlerConfiguration) {
        this.swazzlerConfiguration = swazzlerConfiguration;
    }

    public SwazzlerConfiguration getSwazzlerConfiguration() {
        if (null == this.swazzlerConfiguration) {
            logger.warn("SwazzlerConfiguration is being required on a build phase previous to its resolution." +
                "This is not expected; Returning a volatile SwazzlerConfiguration default instance as fallback;");

            // A new default is built on each call here, so it is never stored and changes to it
            // are lost.
            return SwazzlerConfiguration.ofDefault();
        }

        return this.swazzlerConfiguration;
    }
}
