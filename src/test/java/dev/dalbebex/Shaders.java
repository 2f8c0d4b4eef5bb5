package dev.dalbebex;

/** Shader sources shaped like the ones the mod patches. */
public final class Shaders {

    /** Compatibility-profile ocean vertex shader, with a use of the wave attribute before main(). */
    public static final String COMPAT_VERTEX = """
            #version 120
            attribute float physics_waviness;
            uniform vec3 physics_modelOffset;
            varying float wave;
            float lift() { return physics_waviness * 0.1; }
            void main() {
                wave = physics_waviness + lift();
                gl_Position = gl_ProjectionMatrix * gl_ModelViewMatrix * gl_Vertex;
            }
            """;

    /** Core-profile ocean vertex shader that declares {@code far} itself. */
    public static final String CORE_VERTEX = """
            #version 330
            in float physics_waviness;
            in vec3 vaPosition;
            uniform mat4 modelViewMatrix;
            uniform vec3 chunkOffset;
            uniform float far;
            out float wave;
            void main() {
                wave = physics_waviness;
            }
            """;

    /** The far-water fragment shader. */
    public static final String DH_WATER = """
            #version 330
            uniform mat4 dhProjection;
            uniform sampler2D depthtex0;
            uniform sampler2D depthtex1;
            uniform float far;
            in vec3 playerPos;
            in vec4 screenPos;
            in float lengthCylinder;
            out vec4 color;
            void main() {
                color = vec4(0.1, 0.3, 0.6, 0.8);
                if (texture2D(depthtex0, screenPos.xy).r < 1.0) discard;
                color.a *= smoothstep(far * 0.5, far * 0.9, lengthCylinder);
            }
            """;

    private Shaders() {}
}
