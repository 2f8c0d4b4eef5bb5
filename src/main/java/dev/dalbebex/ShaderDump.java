package dev.dalbebex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * Optional developer dump of the shaders this mod touches, to
 * {@code config/dalbebex-dump/}.
 *
 * <p>Enabled by the {@code dumpShaders} setting. Each touched shader is written twice:
 * {@code <name>.<ext>.original.glsl} is what the game handed the mod, and {@code <name>.<ext>.patched.glsl}
 * is what the mod turned it into.
 *
 * <p>Identical (original, patched) pairs are written only once per game run.
 */
final class ShaderDump {

    /** What has been written this run, keyed by file name plus content hashes, so a shader is dumped again when it changes. */
    private static final Set<String> WRITTEN = new HashSet<>();

    private ShaderDump() {}

    /**
     * Writes the original and patched source of one shader, once per distinct content.
     *
     * @param shaderName the name of the shader, for the file name and the log message
     * @param extension  {@code vsh} or {@code fsh}
     * @param original   the source the game handed the mod
     * @param patched    the source the mod returned; identical to {@code original} when nothing was patched
     */
    static synchronized void dump(String shaderName, String extension, String original, String patched) {
        try {
            // Characters outside A-Z, a-z, 0-9, _, . and - become _, so a name like "water/dh" is
            // written as "water_dh.fsh". A null name becomes "unknown".
            String base = (shaderName == null ? "unknown" : shaderName.replaceAll("[^A-Za-z0-9_.-]", "_"))
                    + "." + extension;
            String key = base + ":" + original.hashCode() + ":" + patched.hashCode();
            // The key is recorded before writing, so a pair whose write fails is not retried this
            // run.
            if (!WRITTEN.add(key)) return;

            // Files from an earlier pair with the same base name are overwritten.
            Path dir = SeamConfig.configDir().resolve("dalbebex-dump");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(base + ".original.glsl"), original);
            Files.writeString(dir.resolve(base + ".patched.glsl"), patched);
            DalbeBex.info("Dumped " + base + " to " + dir
                    + (original.equals(patched) ? " (unchanged)" : " (patched)"));
        } catch (Throwable t) {
            DalbeBex.warn("Could not dump shader: " + t);
        }
    }
}
