/*
 * Checks the text rewriting SeamPatcher does on the sample sources in Shaders. The vertex patch
 * wraps each use of physics_waviness in oceanseam_waviness and adds a distance fade whose distance
 * expression depends on the shader profile. The far-water fragment patch blends that water in over
 * a hand-over band. Both patches are expected to return the source unchanged when it is already
 * patched, the feature is off, or an input is missing, and the caches must not keep such sources
 * alive.
 */
package dev.dalbebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;

import org.junit.jupiter.api.Test;

class SeamPatcherTest {

    private static final String WRAPPED = "oceanseam_waviness(physics_waviness)";

    /**
     * Counts occurrences by splitting on the literal text; limit -1 keeps trailing empty pieces,
     * so a match at the very end still counts, e.g. "aXbX" gives three pieces and a count of 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void vertexPatchFollowsEachProfile() {
        String compat = SeamPatcher.patch(Shaders.COMPAT_VERTEX, SeamConfig.defaults());
        // The declarations must land right after the attribute, ahead of lift(), which is defined
        // before main() and already calls oceanseam_waviness; the bodies may come later but still
        // before main().
        assertTrue(compat.contains("attribute float physics_waviness;\nfloat oceanseam_fade();\n"
                + "float oceanseam_waviness(float w);\nuniform vec3"), compat);
        assertTrue(compat.contains("float lift() { return " + WRAPPED + " * 0.1; }"), compat);
        assertTrue(compat.indexOf("float oceanseam_fade() {") < compat.indexOf("void main()"), compat);
        // Two uses are wrapped: the one inside lift() and the one in main().
        assertEquals(2, count(compat, WRAPPED));
        assertEquals(1, count(compat, "uniform float far;"));
        // With the defaults, the compat profile measures the horizontal distance from gl_Vertex.xz
        // plus the model offset and fades between far * 0.6 and far * 0.88, written with four
        // decimals.
        assertTrue(compat.contains("length((gl_Vertex).xz + physics_modelOffset.xz)"), compat);
        assertTrue(compat.contains("smoothstep(far * 0.6000, far * 0.8800, oceanseam_dist)"), compat);

        // With the fifth argument true the distance is taken in view space, and minWaviness 0.25
        // makes the waviness factor run from 0.25 up to 1.0.
        String view = SeamPatcher.patch(Shaders.COMPAT_VERTEX, new SeamConfig(true, 0.6, 0.88, 0.25, true));
        assertTrue(view.contains("length((gl_ModelViewMatrix * gl_Vertex).xyz)"), view);
        assertTrue(view.contains("return mix(0.2500, 1.0, oceanseam_t);"), view);

        String core = SeamPatcher.patch(Shaders.CORE_VERTEX, SeamConfig.defaults());
        // The core profile has no gl_Vertex, so even with the defaults the distance is built from
        // vaPosition + chunkOffset through modelViewMatrix.
        assertTrue(core.contains("length((modelViewMatrix * vec4(vaPosition + chunkOffset, 1.0)).xyz)"), core);
        assertEquals(1, count(core, "uniform float far;"));
        assertTrue(core.contains("wave = " + WRAPPED + ";"), core);
    }

    @Test
    void vertexLeftUnchangedWhenThePatchDoesNotApply() {
        SeamConfig on = SeamConfig.defaults();
        String once = SeamPatcher.patch(Shaders.COMPAT_VERTEX, on);
        // Patching already patched text must give it back unchanged.
        assertEquals(once, SeamPatcher.patch(once, on));
        // Without the gl_ModelViewMatrix product no profile is recognized, so nothing is changed.
        String noProfile = Shaders.COMPAT_VERTEX.replace("gl_ModelViewMatrix * ", "");
        assertEquals(noProfile, SeamPatcher.patch(noProfile, on));
        // A source with no physics_waviness has nothing to wrap and comes back as given.
        String noWaves = "void main() { gl_Position = gl_ModelViewMatrix * gl_Vertex; }";
        assertEquals(noWaves, SeamPatcher.patch(noWaves, on));
        assertEquals(Shaders.CORE_VERTEX,
                SeamPatcher.patch(Shaders.CORE_VERTEX, new SeamConfig(false, 0.6, 0.88, 0.0)));
    }

    @Test
    void fragmentPatchUsesTheHandOverBand() {
        SeamConfig config = new SeamConfig(true, 0.6, 0.88, 0.0, false, true, 0.8, 0.95, false);
        String patched = SeamPatcher.patchDhWaterFragment(Shaders.DH_WATER, config);
        // The original depthtex0 discard is replaced by one that tests depthtex1 and also discards
        // anything nearer than far * handoverStart (0.8 here).
        assertFalse(patched.contains("< 1.0) discard;"), patched);
        assertTrue(patched.contains("if (texture2D(depthtex1, screenPos.xy).r < 1.0 || oceanseam_dist < far * 0.8000) discard;"),
                patched);
        // The blend rises from far * 0.8 to far * 0.95, the hand-over band from the config.
        assertTrue(patched.contains("smoothstep(far * 0.8000, far * 0.9500, oceanseam_dist);"), patched);
        // The blend factor multiplies alpha after the shader's own fade, as the last statement of
        // main().
        assertTrue(patched.contains("color.a *= smoothstep(far * 0.5, far * 0.9, lengthCylinder);\n"
                + "    color.a *= oceanseam_dhBlend;\n}"), patched);
        assertEquals(patched, SeamPatcher.patchDhWaterFragment(patched, config));
    }

    @Test
    void fragmentLeftUnchangedWithoutFillOrItsInputs() {
        SeamConfig noFill = new SeamConfig(true, 0.6, 0.88, 0.0, false, false, 0.9, 1.0, false);
        // With fillDhWater false the fragment patch does nothing.
        assertEquals(Shaders.DH_WATER, SeamPatcher.patchDhWaterFragment(Shaders.DH_WATER, noFill));
        // Each of depthtex1, playerPos and far is required; removing any one leaves the source
        // unpatched.
        for (String input : new String[] {"uniform sampler2D depthtex1;", "in vec3 playerPos;", "uniform float far;"}) {
            String missing = Shaders.DH_WATER.replace(input, "");
            assertEquals(missing, SeamPatcher.patchDhWaterFragment(missing, SeamConfig.defaults()), input);
        }
        // A source counts as the far-water fragment only if it uses dhProjection and contains a
        // discard.
        assertFalse(SeamPatcher.isDhWaterFragment(Shaders.DH_WATER.replace("dhProjection", "gbufferProjection")));
        assertFalse(SeamPatcher.isDhWaterFragment(Shaders.DH_WATER.replace("discard", "color.a = 0.0")));
    }

    @Test
    void cachesDoNotHoldUnchangedSources() throws InterruptedException {
        // new String keeps the text from being an interned literal, which would stay reachable and
        // make the weak reference check meaningless.
        String vertex = new String("attribute float physics_waviness;\nvoid main() {}\n");
        String fragment = Shaders.DH_WATER.replace("in vec3 playerPos;", "");
        assertEquals(vertex, SeamPatcher.patchCached(vertex, SeamConfig.defaults()));
        assertEquals(fragment, SeamPatcher.patchFragmentCached(fragment, SeamConfig.defaults()));
        WeakReference<String> vertexRef = new WeakReference<>(vertex);
        WeakReference<String> fragmentRef = new WeakReference<>(fragment);
        vertex = fragment = null;
        // Gives the collector up to 50 rounds, 20 ms apart, before the references must be cleared.
        for (int i = 0; i < 50 && (vertexRef.get() != null || fragmentRef.get() != null); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(vertexRef.get());
        assertNull(fragmentRef.get());
    }
}
