// Stand-in for the mod loader's FMLPaths (the loader cannot be had here).
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The loader's config folder, under the game directory the host sets. */
public enum FMLPaths {
    CONFIGDIR;

    private static Path gameDir;

    /** Called by the host before the mod is constructed. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** The folder, or null while no game directory is set. */
    public Path get() {
        return gameDir == null ? null : gameDir.resolve("config");
    }
}
