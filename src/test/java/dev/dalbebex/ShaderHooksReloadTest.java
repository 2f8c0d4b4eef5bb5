/*
 * Checks when ShaderHooks.vertex picks up edits to the config. The first call writes the defaults.
 * A call after two seconds with the file untouched returns the very same string object. An edit is
 * seen only once two more seconds have passed.
 */
package dev.dalbebex;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderHooksReloadTest {

    @Test
    void anEditTakesEffectOnTheFirstShaderAfterTwoSeconds(@TempDir Path game) throws Exception {
        FMLPaths.setGameDir(game);
        String first = ShaderHooks.vertex("gbuffers_water", Shaders.COMPAT_VERTEX);
        assertTrue(first.contains("far * 0.6000"), first);

        // Waits past the two-second interval so the next call rereads the file.
        Thread.sleep(2100);
        assertSame(first, ShaderHooks.vertex("gbuffers_water", Shaders.COMPAT_VERTEX));

        Path file = game.resolve("config/dalbebex.properties");
        Files.writeString(file, Files.readString(file).replace("fadeStart=0.6", "fadeStart=0.3"));
        // Right after the edit the old text still comes back, since less than two seconds have
        // passed since the last check.
        assertSame(first, ShaderHooks.vertex("gbuffers_water", Shaders.COMPAT_VERTEX));

        Thread.sleep(2100);
        String edited = ShaderHooks.vertex("gbuffers_water", Shaders.COMPAT_VERTEX);
        assertTrue(edited.contains("far * 0.3000"), edited);
    }
}
