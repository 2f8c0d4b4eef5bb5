/*
 * Checks how SeamConfig.load reads dalbebex.properties from the config folder under a temporary
 * game directory. A missing file is written with the defaults. Out-of-range values are clamped and
 * out-of-order pairs are pushed apart. A value that does not parse falls back to its own default
 * while the other entries keep theirs.
 */
package dev.dalbebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeamConfigTest {

    /**
     * JUnit gives each test a fresh empty directory, so every load starts with no file unless the
     * test writes one first.
     */
    @TempDir
    Path game;

    private Path file;

    @BeforeEach
    void pointTheLoaderAtTheGameDirectory() {
        // FMLPaths keeps the game directory in a static field, so it is set again before each
        // test; the config folder then resolves to game/config.
        FMLPaths.setGameDir(game);
        file = game.resolve("config/dalbebex.properties");
    }

    @Test
    void firstRunWritesTheDefaults() throws Exception {
        SeamConfig loaded = SeamConfig.load();
        assertTrue(loaded.sameAs(SeamConfig.defaults()));
        String text = Files.readString(file);
        assertTrue(text.startsWith("#Ocean Seam Fix\n"), text);
        assertTrue(text.contains("fadeEnd=0.88") && text.contains("fillDhWater=true"), text);
    }

    @Test
    void editedValuesAreClampedAndOrdered() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "enabled=false\nfadeStart=2.0\nfadeEnd=0.5\nminWaviness=-1\n"
                + "fillDhWater=false\nhandoverStart=0.7\nhandoverEnd=0.7\ndumpShaders=true\n");
        SeamConfig loaded = SeamConfig.load();
        assertFalse(loaded.enabled);
        assertFalse(loaded.fillDhWater);
        assertTrue(loaded.dumpShaders);
        // fadeStart 2.0 is expected to clamp to 1.5. fadeEnd 0.5 is not above it, so it is
        // expected at 1.5 + 0.01 = 1.51.
        assertEquals(1.5, loaded.fadeStart);
        assertEquals(1.51, loaded.fadeEnd, 1e-9);
        // A negative minWaviness of -1 is expected to clamp up to 0.
        assertEquals(0.0, loaded.minWaviness);
        // handoverEnd 0.7 equals handoverStart 0.7, so the same rule lifts it to 0.71.
        assertEquals(0.71, loaded.handoverEnd, 1e-9);
    }

    @Test
    void aValueThatIsNotANumberFallsBackAlone() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "fadeStart=abc\nfadeEnd=0.95\n");
        SeamConfig loaded = SeamConfig.load();
        // "abc" falls back to the default 0.6 while fadeEnd keeps its valid 0.95, so one bad entry
        // does not reset the others.
        assertEquals(0.6, loaded.fadeStart);
        assertEquals(0.95, loaded.fadeEnd);
    }
}
