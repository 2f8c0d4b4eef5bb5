// Stand-in for the mod loader and the shader loader (neither can be had here): starts the mod from its
// metadata, applies its mixins to the shader loader's ProgramSource with the real Mixin library, and
// asks each program of a shader pack for its sources the way the shader loader does before compiling.
// Nothing is compiled or drawn.
package host;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * {@code LoaderHost GAME_DIR PACK_DIR}: loads the programs in {@code PACK_DIR/shaders} ({@code NAME.vsh}
 * and/or {@code NAME.fsh}) and prints each source the mod hands back; each line read from standard input
 * loads the pack again, as reloading shaders in the game does.
 */
public final class LoaderHost {

    private static final String MOD_CLASS = "dev.dalbebex.DalbeBex";
    private static final String TARGET = "net.irisshaders.iris.shaderpack.programs.ProgramSource";

    /** {@code modId = "..."} and {@code config = "..."} entries of the mod metadata. */
    private static final Pattern ENTRY = Pattern.compile("(?m)^\\s*(modId|config)\\s*=\\s*\"([^\"]*)\"");

    private LoaderHost() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: LoaderHost GAME_DIR PACK_DIR");
            System.exit(2);
        }
        Class<?> programSource = start(Paths.get(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        do {
            loadPack(programSource, Paths.get(args[1]), System.out);
        } while (in.readLine() != null);
    }

    /** Starts Mixin and the mod, and returns ProgramSource with the mod's mixins applied. */
    static Class<?> start(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        String metadata;
        try (InputStream in = LoaderHost.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            metadata = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        MixinBootstrap.init();
        String modId = null;
        Matcher entry = ENTRY.matcher(metadata);
        while (entry.find()) {
            if (entry.group(1).equals("modId")) modId = entry.group(2);
            else Mixins.addConfiguration(entry.group(2));
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        Class<?> mod = Class.forName(MOD_CLASS);
        Mod annotation = mod.getAnnotation(Mod.class);
        if (annotation == null || !annotation.value().equals(modId)) {
            throw new IllegalStateException(MOD_CLASS + " is not the @Mod of mod id " + modId);
        }
        mod.getConstructor().newInstance();

        IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).createTransformer();
        ClassLoader parent = LoaderHost.class.getClassLoader();
        byte[] original;
        try (InputStream in = parent.getResourceAsStream(TARGET.replace('.', '/') + ".class")) {
            original = in.readAllBytes();
        }
        byte[] bytes = transformer.transformClassBytes(TARGET, TARGET, original);
        // Only the target goes through Mixin; everything else, the mod included, comes from the parent.
        return new ClassLoader(parent) {
            private final Class<?> target = defineClass(TARGET, bytes, 0, bytes.length);

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(TARGET) ? target : super.loadClass(name, resolve);
            }
        }.loadClass(TARGET);
    }

    /** Asks each program of the pack for its sources and prints them, marked patched or unchanged. */
    static void loadPack(Class<?> programSource, Path pack, PrintStream out) throws Exception {
        Path shaders = pack.resolve("shaders");
        TreeSet<String> names = new TreeSet<>();
        try (Stream<Path> files = Files.list(shaders)) {
            files.map(file -> file.getFileName().toString())
                    .filter(file -> file.endsWith(".vsh") || file.endsWith(".fsh"))
                    .forEach(file -> names.add(file.substring(0, file.length() - 4)));
        }
        Constructor<?> constructor = programSource.getConstructor(String.class, String.class, String.class);
        Method getVertexSource = programSource.getMethod("getVertexSource");
        Method getFragmentSource = programSource.getMethod("getFragmentSource");
        for (String name : names) {
            String vertex = read(shaders.resolve(name + ".vsh"));
            String fragment = read(shaders.resolve(name + ".fsh"));
            Object program = constructor.newInstance(name, vertex, fragment);
            show(out, name + ".vsh", vertex, getVertexSource.invoke(program));
            show(out, name + ".fsh", fragment, getFragmentSource.invoke(program));
        }
    }

    private static String read(Path file) throws Exception {
        return Files.exists(file) ? Files.readString(file) : null;
    }

    private static void show(PrintStream out, String file, String original, Object returned) {
        if (original == null) return;
        String source = ((Optional<?>) returned).orElseThrow().toString();
        out.println("=== " + file + " " + (source.equals(original) ? "unchanged" : "patched"));
        out.println(source);
    }
}
