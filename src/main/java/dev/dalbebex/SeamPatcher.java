package dev.dalbebex;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Patches ocean <em>vertex</em> shaders so Physics Mod's wave waviness fades to a small (or zero) value
 * towards the end of render distance, and patches the <em>Distant Horizons water fragment</em> shader so
 * Distant Horizons draws water into the hand-over band.
 *
 * <h3>Vertex shaders</h3>
 * A shader that declares the attribute {@code physics_waviness} gets prototypes for an
 * {@code oceanseam_fade()}/{@code oceanseam_waviness()} helper pair right after the declaration, the
 * helper definitions right before {@code main()}, and every later use of {@code physics_waviness} rewritten
 * to {@code oceanseam_waviness(physics_waviness)}. The fade goes from full waviness at {@code fadeStart}
 * x render distance to {@code minWaviness} at {@code fadeEnd} x render distance; negative waviness is left
 * untouched.
 *
 * <h3>Distant Horizons water fragment shader</h3>
 * The DH water shader discards its fragments wherever vanilla geometry is in front. The patch keeps that
 * discard only where opaque blocks are behind, or inside {@code handoverStart} x render distance; elsewhere
 * DH water is drawn and its alpha blended in between {@code handoverStart} and {@code handoverEnd}.
 */
public final class SeamPatcher {

    /** Name the vertex patch adds; its presence means a shader has already been patched. */
    static final String MARKER = "oceanseam_fade";

    /** The {@code physics_waviness} attribute declaration line (core and compatibility profiles). */
    private static final Pattern DECLARATION = Pattern.compile(
            "(?m)^[ \\t]*(?:layout\\s*\\([^)]*\\)\\s*)?(?:in|attribute)\\s+(?:highp\\s+|mediump\\s+|lowp\\s+)?float\\s+physics_waviness\\s*;[^\\n]*\\n?");

    /** Every whole-word use of the wave attribute. */
    private static final Pattern USE = Pattern.compile("\\bphysics_waviness\\b");

    /** The shader's {@code void main()} signature. */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");

    /** Detects a {@code far} uniform already declared by the shader source. */
    private static final Pattern FAR_UNIFORM =
            Pattern.compile("\\buniform\\s+(?:highp\\s+)?float\\s+far\\s*;");

    /** Compatibility-profile vertex position and model-view matrix. */
    private static final Pattern COMPAT_VERTEX = Pattern.compile("\\bgl_Vertex\\b");
    private static final Pattern COMPAT_MODELVIEW = Pattern.compile("\\bgl_ModelViewMatrix\\b");

    /**
     * Physics Mod's model offset. When present (and {@code useViewDistance} is off), the fade distance is
     * measured horizontally from the vertex position plus this offset instead of in view space.
     */
    private static final Pattern MODEL_OFFSET = Pattern.compile("\\bphysics_modelOffset\\b");

    /** Core-profile vertex position, model-view matrix and chunk offset. */
    private static final Pattern CORE_POSITION = Pattern.compile("\\bvaPosition\\b");
    private static final Pattern CORE_MODELVIEW =
            Pattern.compile("\\buniform\\s+mat4\\s+modelViewMatrix\\s*;");
    private static final Pattern CORE_CHUNKOFFSET =
            Pattern.compile("\\buniform\\s+vec3\\s+chunkOffset\\s*;");

    /** Variable the fragment patch adds; its presence means the shader has already been patched. */
    static final String DH_MARKER = "oceanseam_dhBlend";

    /** The DH water discard wherever vanilla geometry is in front (depthtex0 not at the far plane). */
    private static final Pattern DH_DISCARD = Pattern.compile(
            "if\\s*\\(\\s*texture2D\\s*\\(\\s*depthtex0\\s*,\\s*screenPos\\.xy\\s*\\)\\s*\\.r\\s*<\\s*1\\.0\\s*\\)\\s*discard\\s*;");

    /** The water pass's alpha fade over {@code lengthCylinder}. */
    private static final Pattern DH_ALPHA = Pattern.compile(
            "color\\.a\\s*\\*=\\s*smoothstep\\s*\\([^;]*lengthCylinder\\s*\\)\\s*;");

    /** The DH projection matrix, used to recognise Distant Horizons shaders. */
    private static final Pattern DH_PROJECTION = Pattern.compile("\\bdhProjection\\b");

    /** Declarations the fragment patch relies on. */
    private static final Pattern DEPTHTEX1_UNIFORM =
            Pattern.compile("\\buniform\\s+sampler2D\\s+depthtex1\\s*;");
    private static final Pattern PLAYER_POS =
            Pattern.compile("\\bin\\s+vec3\\s+playerPos\\s*;");

    /**
     * Per-shader-source result cache, so each distinct source is patched once. Weak keys keep this from
     * leaking old shader sources.
     */
    private static final Map<String, String> CACHE = new WeakHashMap<>();
    /**
     * Kept separate from CACHE so a source is only ever answered by the patcher it was first sent
     * to.
     */
    private static final Map<String, String> FRAGMENT_CACHE = new WeakHashMap<>();

    private SeamPatcher() {}

    /** {@link #patch} with de-duplication - returns the previously patched result for an equal source. */
    public static synchronized String patchCached(String source, SeamConfig config) {
        if (source == null) return null;
        String cached = CACHE.get(source);
        // A cache hit skips the log message, so each distinct source is reported once until the
        // cache is cleared.
        if (cached != null) return cached;
        String patched = patch(source, config);
        // Unchanged results are cached too, so a shader the patch does not apply to is not run
        // through the regexes again; as a copy, since a value that is its own key keeps the weak
        // key from being collected.
        if (!patched.equals(source)) {
            DalbeBex.info("Patched an ocean vertex shader (waves fade between "
                    + config.fadeStart + " and " + config.fadeEnd + " of the render distance)");
        }
        // The cached result reflects the config used on first sight. clearCache() must run
        // whenever the settings change, or stale fade values stay in effect.
        CACHE.put(source, patched == source ? new String(source) : patched);
        return patched;
    }

    /** {@link #patchDhWaterFragment} with de-duplication, the same way {@link #patchCached} works. */
    public static synchronized String patchFragmentCached(String source, SeamConfig config) {
        if (source == null) return null;
        String cached = FRAGMENT_CACHE.get(source);
        if (cached != null) return cached;
        String patched = patchDhWaterFragment(source, config);
        if (!patched.equals(source)) {
            DalbeBex.info("Patched the Distant Horizons water shader (hand-over between "
                    + config.handoverStart + " and " + config.handoverEnd + " of the render distance)");
        }
        FRAGMENT_CACHE.put(source, patched == source ? new String(source) : patched);
        return patched;
    }

    /** Drops the de-duplication caches. Call when the settings change so shaders are re-patched. */
    public static synchronized void clearCache() {
        CACHE.clear();
        FRAGMENT_CACHE.clear();
    }

    /**
     * Whether {@code source} looks like Distant Horizons's water fragment shader: it uses the DH projection
     * matrix and contains the depth-compare discard.
     */
    public static boolean isDhWaterFragment(String source) {
        return source != null
                && DH_PROJECTION.matcher(source).find()
                && DH_DISCARD.matcher(source).find();
    }

    /**
     * Rewrites DH's water fragment so its discard applies only where opaque blocks are behind the vanilla
     * geometry in front, or nearer than {@code handoverStart} x render distance; elsewhere DH water is
     * blended in by distance. Idempotent via {@link #DH_MARKER}; a no-op for any other shader.
     */
    public static String patchDhWaterFragment(String source, SeamConfig config) {
        if (source == null || !config.enabled || !config.fillDhWater) return source;
        if (source.contains(DH_MARKER)) return source;                    // already patched
        if (!DH_PROJECTION.matcher(source).find()) return source;         // not DH water - leave untouched
        // The inserted code reads depthtex1, playerPos and far. Unlike the vertex patch, this one
        // does not declare far, so all three must already be present.
        if (!DEPTHTEX1_UNIFORM.matcher(source).find() || !PLAYER_POS.matcher(source).find()
                || !FAR_UNIFORM.matcher(source).find()) return source;   // inputs the patch needs are missing

        Matcher discard = DH_DISCARD.matcher(source);
        if (!discard.find()) return source;                               // shape unknown: fail safe, unchanged

        Matcher alpha = DH_ALPHA.matcher(source);
        // The search starts after the discard so the slices below stay in order. The extra alpha
        // multiply then lands after the original fade.
        if (!alpha.find(discard.end())) return source;                    // need the alpha that follows the discard

        String handoverStart = formatNumber(config.handoverStart);
        // Example with far = 256 and hand-over 0.9 to 1.0: behind vanilla geometry, DH water is
        // still discarded nearer than 230.4. Between 230.4 and 256 it fades in from alpha 0 to 1.
        // With opaque blocks behind, it is always discarded.
        String blend = "float oceanseam_dhBlend = 1.0;\n"
                + "    if (texture2D(depthtex0, screenPos.xy).r < 1.0) {\n"
                + "        // Ocean Seam Fix: if only translucent vanilla water is in front (no opaque blocks behind it),\n"
                + "        // the shader pack fades that water out near the render distance, so draw DH water instead.\n"
                + "        float oceanseam_dist = length(playerPos);\n"
                + "        if (texture2D(depthtex1, screenPos.xy).r < 1.0 || oceanseam_dist < far * "
                + handoverStart + ") discard;\n"
                + "        oceanseam_dhBlend = smoothstep(far * " + handoverStart + ", far * "
                + formatNumber(config.handoverEnd) + ", oceanseam_dist);\n"
                + "    }";
        // Rebuilt in order: the text before the discard, the blend block in the discard's place,
        // the code up to the alpha fade, the original fade line, then the extra multiply.
        return source.substring(0, discard.start()) + blend + source.substring(discard.end(), alpha.start())
                + alpha.group() + "\n    color.a *= oceanseam_dhBlend;" + source.substring(alpha.end());
    }

    /** Patches a single ocean vertex shader source; returns it unchanged when it does not apply. */
    public static String patch(String source, SeamConfig config) {
        if (source == null || !config.enabled) return source;
        // A plain substring test before any regex, so unrelated shaders return quickly.
        if (!source.contains("physics_waviness")) return source; // not an affected shader
        if (source.contains(MARKER)) return source; // already patched

        Matcher decl = DECLARATION.matcher(source);
        if (!decl.find()) return source; // no declaration -> nothing we can safely do
        // The end of the whole declaration line, including its newline, so the prototypes start on
        // a fresh line.
        final int bodyStart = decl.end();

        // The helper definitions go right before main(), which must follow the declaration.
        Matcher main = MAIN.matcher(source);
        if (!main.find(bodyStart)) return source;
        final int mainStart = main.start();

        // The compatibility profile wins when both match. The core profile needs all three of its
        // names, because the position is built from vaPosition + chunkOffset.
        boolean compatVertex = COMPAT_VERTEX.matcher(source).find()
                && COMPAT_MODELVIEW.matcher(source).find();
        boolean coreVertex = !compatVertex
                && CORE_POSITION.matcher(source).find()
                && CORE_MODELVIEW.matcher(source).find()
                && CORE_CHUNKOFFSET.matcher(source).find();
        // The fade distance needs a position and a matrix, so a shader with neither profile's
        // names is left unchanged.
        if (!compatVertex && !coreVertex) return source;
        String positionExpr = compatVertex
                ? "gl_Vertex"
                : "vec4(vaPosition + chunkOffset, 1.0)";
        String viewExpr = compatVertex
                ? "gl_ModelViewMatrix"
                : "modelViewMatrix";
        // The model-offset form ignores height. Example: an xz sum of (30, 40) gives a distance of
        // 50 at any y.
        String fadeDistance = !config.useViewDistance
                && MODEL_OFFSET.matcher(source).find()
                        ? "length((" + positionExpr + ").xz + physics_modelOffset.xz)"
                        : "length((" + viewExpr + " * " + positionExpr + ").xyz)";

        // Declaring a second `far` would fail to compile, so add it only when the shader has none.
        boolean hasFarUniform = FAR_UNIFORM.matcher(source).find();

        // Prototypes right after the declaration, so uses before main() can call the helpers.
        String prototypes = "float oceanseam_fade();\n"
                + "float oceanseam_waviness(float w);\n";
        String helpers = "\n"
                + "// Ocean Seam Fix: fade Physics Mod waves out before the Distant Horizons hand-over\n"
                + (hasFarUniform ? "" : "uniform float far;\n")
                + "float oceanseam_fade() {\n"
                + "    float oceanseam_dist = " + fadeDistance + ";\n"
                + "    float oceanseam_t = 1.0 - smoothstep(far * " + formatNumber(config.fadeStart)
                + ", far * " + formatNumber(config.fadeEnd) + ", oceanseam_dist);\n"
                + "    return mix(" + formatNumber(config.minWaviness) + ", 1.0, oceanseam_t);\n"
                + "}\n"
                + "// Negative waviness is Physics Mod's 'no waves here' flag, so keep it untouched.\n"
                + "float oceanseam_waviness(float w) {\n"
                + "    return w < 0.0 ? w : w * oceanseam_fade();\n"
                + "}\n"
                + "\n";

        // Keeps the replacement literal, since replaceAll gives $ and \ special meaning.
        String call = Matcher.quoteReplacement("oceanseam_waviness(physics_waviness)");
        // The declaration line sits in the untouched prefix, so the attribute name itself is never
        // rewritten. Uses before and after main() are replaced, and the helpers go in between.
        return source.substring(0, bodyStart) // through the physics_waviness declaration line
                + prototypes
                + USE.matcher(source.substring(bodyStart, mainStart)).replaceAll(call)
                + helpers
                + USE.matcher(source.substring(mainStart)).replaceAll(call);
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator, which GLSL requires. "%.4f" turns 0.88 into
     * "0.8800".
     */
    private static String formatNumber(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
