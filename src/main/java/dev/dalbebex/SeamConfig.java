package dev.dalbebex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Settings for Ocean Seam Fix.
 *
 * <p>All distances are fractions of the render distance (1.0 = the edge of the real chunks). They are
 * clamped to 0..1.5, and an end at or before its start is moved just past the start.
 *
 * <pre>
 *   enabled         : master switch for the mod's shader patching
 *   fadeStart       : fraction of render distance where waves start calming
 *   fadeEnd         : fraction of render distance where waves are fully calm
 *   minWaviness     : 0..1 waviness left beyond fadeEnd (0 = perfectly flat)
 *   useViewDistance : true = always measure the wave fade in view space, false = measure it horizontally
 *                     from Physics Mod's model offset when the shader has one
 *   fillDhWater     : draw Distant Horizons water in the hand-over band where only translucent vanilla
 *                     water is in front of it, with no opaque blocks behind
 *   handoverStart / handoverEnd : fractions of render distance where DH water fades in
 *   dumpShaders     : true = write the original and patched shaders to config/dalbebex-dump/
 * </pre>
 *
 * <p>Config: {@code config/dalbebex.properties}. Edit, save, then reload shaders (turn shaders off and
 * on, or press R in the shader pack menu).
 */
public final class SeamConfig {

    public final boolean enabled;
    public final double fadeStart;
    public final double fadeEnd;
    public final double minWaviness;
    public final boolean useViewDistance;
    public final boolean fillDhWater;
    public final double handoverStart;
    public final double handoverEnd;
    public final boolean dumpShaders;

    /**
     * Leaves useViewDistance off and takes the remaining settings from the five-argument
     * constructor.
     */
    public SeamConfig(boolean enabled, double fadeStart, double fadeEnd, double minWaviness) {
        this(enabled, fadeStart, fadeEnd, minWaviness, false);
    }

    public SeamConfig(boolean enabled, double fadeStart, double fadeEnd, double minWaviness, boolean useViewDistance) {
        // fillDhWater on, hand-over band 0.9 to 1.0, and no shader dumps. These match the values
        // in defaults().
        this(enabled, fadeStart, fadeEnd, minWaviness, useViewDistance, true, 0.9, 1.0, false);
    }

    public SeamConfig(boolean enabled, double fadeStart, double fadeEnd, double minWaviness,
                      boolean useViewDistance, boolean fillDhWater, double handoverStart, double handoverEnd,
                      boolean dumpShaders) {
        // Clamping happens before the order check, so a start of 2.0 becomes 1.5 and the end then
        // becomes 1.51. An end can therefore exceed 1.5 by at most 0.01.
        double fStart = clamp(fadeStart, 0.0, 1.5);
        double fEnd = clamp(fadeEnd, 0.0, 1.5);
        // Example: fadeStart 0.9 with fadeEnd 0.5 gives fadeEnd 0.91, so the smoothstep edges are
        // never equal or reversed.
        if (fEnd <= fStart) fEnd = fStart + 0.01; // degenerate smoothstep otherwise - keep it sane
        this.enabled = enabled;
        this.fadeStart = fStart;
        this.fadeEnd = fEnd;
        this.minWaviness = clamp(minWaviness, 0.0, 1.0);
        this.useViewDistance = useViewDistance;
        this.fillDhWater = fillDhWater;
        double hStart = clamp(handoverStart, 0.0, 1.5);
        double hEnd = clamp(handoverEnd, 0.0, 1.5);
        // The same rule applies here: handoverEnd always ends up strictly above handoverStart, and
        // at most at 1.51.
        if (hEnd <= hStart) hEnd = hStart + 0.01;
        this.handoverStart = hStart;
        this.handoverEnd = hEnd;
        this.dumpShaders = dumpShaders;
    }

    /** True when every setting equals the one in {@code o}. */
    public boolean sameAs(SeamConfig o) {
        // Compares the values after clamping, so two files whose out-of-range numbers clamp to the
        // same value count as the same. A reload then does not drop the patched-shader caches.
        return o != null
                && enabled == o.enabled
                && fadeStart == o.fadeStart
                && fadeEnd == o.fadeEnd
                && minWaviness == o.minWaviness
                && useViewDistance == o.useViewDistance
                && fillDhWater == o.fillDhWater
                && handoverStart == o.handoverStart
                && handoverEnd == o.handoverEnd
                && dumpShaders == o.dumpShaders;
    }

    /** Mod defaults, with DH water filling the hand-over band. */
    public static SeamConfig defaults() {
        return new SeamConfig(true, 0.6, 0.88, 0.0, false, true, 0.9, 1.0, false);
    }

    private static final String HEADER = String.join("\n",
            "Ocean Seam Fix",
            "Fixes the dark band between Physics Mod's ocean and Distant Horizons' water (with shaders).",
            "Distances are fractions of your render distance (1.0 = the edge of the real chunks).",
            "  fillDhWater : draw Distant Horizons water in the gap (the main fix)",
            "  handoverStart / handoverEnd : where DH water fades in (0.9 / 1.0 matches Complementary)",
            "Wave calming (makes the hand-over smoother):",
            "  fadeStart   : where waves start calming down",
            "  fadeEnd     : where waves are completely calm",
            "  minWaviness : how much wave is left past fadeEnd (0.0 = perfectly flat)",
            "  useViewDistance : only set to true if the calm area is clearly not centred on you",
            "  dumpShaders : true writes the patched water shaders to config/dalbebex-dump/ (for bug reports)",
            "After editing, reload shaders (turn shaders off and on, or press R in the shader pack menu).");

    /**
     * Loads the config, creating {@code config/dalbebex.properties} with defaults + comments on first
     * run. Never throws: any I/O or runtime problem falls back to in-memory defaults.
     */
    public static SeamConfig load() {
        Path file = configDir().resolve("dalbebex.properties");
        SeamConfig defaults = defaults();
        Properties p = new Properties();
        try {
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    // Keys missing from an existing file fall back one by one to the defaults
                    // below. The file is not rewritten to add them.
                    p.load(in);
                }
            } else {
                // First run: the defaults are written out as text and then parsed back through the
                // same path below, so the result equals defaults().
                p.setProperty("enabled", "true");
                p.setProperty("fadeStart", String.valueOf(defaults.fadeStart));
                p.setProperty("fadeEnd", String.valueOf(defaults.fadeEnd));
                p.setProperty("minWaviness", String.valueOf(defaults.minWaviness));
                p.setProperty("useViewDistance", "false");
                p.setProperty("fillDhWater", "true");
                p.setProperty("handoverStart", String.valueOf(defaults.handoverStart));
                p.setProperty("handoverEnd", String.valueOf(defaults.handoverEnd));
                p.setProperty("dumpShaders", "false");
                // The config directory may not exist yet, for example under the working-directory
                // fallback of configDir().
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    p.store(out, HEADER);
                }
            }
        } catch (IOException | RuntimeException e) {
            DalbeBex.warn("Could not read " + file + ", using defaults: " + e);
            return defaults;
        }
        return new SeamConfig(
                Boolean.parseBoolean(p.getProperty("enabled", "true").trim()),
                num(p, "fadeStart", defaults.fadeStart),
                num(p, "fadeEnd", defaults.fadeEnd),
                num(p, "minWaviness", defaults.minWaviness),
                Boolean.parseBoolean(p.getProperty("useViewDistance", "false").trim()),
                Boolean.parseBoolean(p.getProperty("fillDhWater", "true").trim()),
                num(p, "handoverStart", defaults.handoverStart),
                num(p, "handoverEnd", defaults.handoverEnd),
                Boolean.parseBoolean(p.getProperty("dumpShaders", "false").trim()));
    }

    /**
     * Uses the loader's config directory when it is available, otherwise <user.dir>/config. The
     * shader dump also writes under this directory.
     */
    static Path configDir() {
        try {
            Path p = FMLPaths.CONFIGDIR.get();
            if (p != null) return p;
        } catch (Throwable ignored) {
            // FMLPaths not ready - fall through to the working-directory guess.
        }
        return Paths.get(System.getProperty("user.dir", "."), "config");
    }

    private static double num(Properties p, String key, double fallback) {
        try {
            // A missing key parses the fallback's own text. A value that is not a number also
            // yields the fallback, so one bad entry does not discard the rest of the file.
            return Double.parseDouble(p.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
