/*
 * Checks that with dumpShaders on, the fragment hook writes both the source it got and the source
 * it returns into config/dalbebex-dump. The dump files are named after the program, with the slash
 * turned into an underscore, and each pair is written only once.
 */
package dev.dalbebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderDumpTest {

    @Test
    void dumpsEachPairOnce(@TempDir Path game) throws Exception {
        FMLPaths.setGameDir(game);
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dalbebex.properties"), "dumpShaders=true\n");

        String patched = ShaderHooks.fragment("water/dh", Shaders.DH_WATER);
        Path dump = game.resolve("config/dalbebex-dump");
        Path original = dump.resolve("water_dh.fsh.original.glsl");
        assertEquals(Shaders.DH_WATER, Files.readString(original));
        assertEquals(patched, Files.readString(dump.resolve("water_dh.fsh.patched.glsl")));

        // Deleting the dumped original and calling the hook again for the same program shows that
        // no second write happens.
        Files.delete(original);
        ShaderHooks.fragment("water/dh", Shaders.DH_WATER);
        assertFalse(Files.exists(original));
    }
}
