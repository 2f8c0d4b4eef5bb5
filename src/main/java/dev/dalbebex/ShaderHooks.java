package dev.dalbebex;

/**
 * Entry points that patch shader sources before they are compiled.
 */
public final class ShaderHooks {

    /**
     * Null until the first shader is seen. configTime is only meaningful once this is set.
     */
    private static SeamConfig config;
    private static long configTime;

    private ShaderHooks() {}

    /**
     * Returns a (possibly unchanged) vertex source. Only sources that mention {@code physics_waviness}
     * are patched.
     */
    public static String vertex(String name, String source) {
        // This check comes before the config is read, so shaders without the wave attribute never
        // touch the config file.
        if (source == null || !source.contains("physics_waviness")) return source;
        SeamConfig cfg = config();
        String patched = SeamPatcher.patchCached(source, cfg);
        if (cfg.dumpShaders) ShaderDump.dump(name, "vsh", source, patched);
        return patched;
    }

    /**
     * Returns a (possibly unchanged) fragment source. Only Distant Horizons's water shader is patched;
     * every other fragment source is returned as is.
     */
    public static String fragment(String name, String source) {
        if (source == null) return source;
        // DH water detection runs before the config is read. The enabled and fillDhWater switches
        // are applied inside the patcher.
        if (!SeamPatcher.isDhWaterFragment(source)) return source;
        SeamConfig cfg = config();
        String patched = SeamPatcher.patchFragmentCached(source, cfg);
        if (cfg.dumpShaders) ShaderDump.dump(name, "fsh", source, patched);
        return patched;
    }

    /**
     * The active config, reloaded at most once every 2 s so edits apply on the next shader reload without
     * a game restart. When the settings change, cached patched shaders are dropped so the new values take
     * effect.
     */
    private static synchronized SeamConfig config() {
        long now = System.currentTimeMillis();
        // Example: a shader reload that compiles dozens of sources within 2 s reads the file once.
        if (config == null || now - configTime > 2000) {
            SeamConfig fresh = SeamConfig.load();
            if (config == null) {
                DalbeBex.info("Settings: fillDhWater=" + fresh.fillDhWater
                        + ", hand-over " + fresh.handoverStart + "-" + fresh.handoverEnd
                        + ", wave fade " + fresh.fadeStart + "-" + fresh.fadeEnd
                        + " (x render distance), enabled=" + fresh.enabled);
            } else if (!fresh.sameAs(config)) {
                // The caches are dropped only when a value actually differs, so reloads with
                // unchanged settings reuse the patched sources.
                SeamPatcher.clearCache();
                DalbeBex.info("Settings changed, re-patching shaders on this reload.");
            }
            config = fresh;
            // The timestamp is refreshed even when nothing changed, so the file is read at most
            // once per 2 s window.
            configTime = now;
        }
        return config;
    }
}
