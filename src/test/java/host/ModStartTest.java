/*
 * Runs the stub loader host end to end. It starts the mod from its metadata with the Mixin library
 * and loads a pack of three programs through the mixed-in ProgramSource. The printed output must
 * show the ocean vertex shader and the far-water fragment patched and composite.fsh unchanged, and
 * starting the mod must have written its config file.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbebex.Shaders;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {

    @Test
    void theMixinPatchesOceanAndFarWaterAndNothingElse(@TempDir Path game, @TempDir Path pack) throws Exception {
        Path shaders = Files.createDirectories(pack.resolve("shaders"));
        Files.writeString(shaders.resolve("gbuffers_water.vsh"), Shaders.COMPAT_VERTEX);
        Files.writeString(shaders.resolve("dh_water.fsh"), Shaders.DH_WATER);
        Files.writeString(shaders.resolve("composite.fsh"), "void main() { gl_FragColor = vec4(1.0); }\n");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // start must run first: it sets the game directory and returns the ProgramSource class
        // with the mixin applied; the autoflushing stream collects everything printed.
        LoaderHost.loadPack(LoaderHost.start(game), pack, new PrintStream(out, true, StandardCharsets.UTF_8));
        String printed = out.toString(StandardCharsets.UTF_8);

        // The header and the source are printed with println, so an unchanged body follows its
        // header line exactly.
        assertTrue(printed.contains("=== composite.fsh unchanged\nvoid main() { gl_FragColor = vec4(1.0); }\n"), printed);
        assertTrue(printed.contains("=== dh_water.fsh patched\n"), printed);
        assertTrue(printed.contains("color.a *= oceanseam_dhBlend;"), printed);
        assertTrue(printed.contains("=== gbuffers_water.vsh patched\n"), printed);
        assertTrue(printed.contains("wave = oceanseam_waviness(physics_waviness)"), printed);
        assertTrue(Files.exists(game.resolve("config/dalbebex.properties")));
    }
}
