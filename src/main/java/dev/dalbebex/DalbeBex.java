package dev.dalbebex;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ocean Seam Fix.
 *
 * <p>With a shader pack active, fills the gap between Physics Mod's ocean and Distant Horizons' water by
 * patching Physics Mod's ocean vertex shaders (waves calm towards the render distance) and the Distant
 * Horizons water fragment shader (DH water is drawn where only translucent vanilla water is in front).
 * See {@link SeamPatcher}.
 */
@Mod("dalbebex")
public final class DalbeBex {

    public static final String MOD_ID = "dalbebex";

    /**
     * Stays null until LoggerFactory succeeds, and every call retries until then, so messages sent
     * before the logging backend is up go to stdout.
     */
    private static Logger logger;

    public DalbeBex() {
        info("Loaded (v1.0.0). Fixes the gap between Physics Mod ocean and Distant Horizons water when shaders are on.");
    }

    /** Lazily resolved logger; null if the logging backend could not be reached. */
    private static Logger log() {
        // Retried on each call while null, so once the backend becomes reachable, later messages
        // go through it.
        if (logger == null) {
            try {
                logger = LoggerFactory.getLogger("DalbeBex");
            } catch (Throwable ignored) {
                // Logging backend not ready yet (very early) - fall back to stdout in info/warn.
            }
        }
        return logger;
    }

    public static void info(String msg) {
        Logger l = log();
        if (l != null) l.info(msg);
        else System.out.println("[DalbeBex] " + msg);
    }

    public static void warn(String msg) {
        Logger l = log();
        if (l != null) l.warn(msg);
        else System.out.println("[DalbeBex] WARN " + msg);
    }
}
