// Stand-in for the shader loader's ProgramSource (the shader loader cannot be had here). The stand-in
// host loads it through Mixin's transformer, so the mod's ProgramSourceMixin is applied to it.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

/** One shader program of a pack: its name and its vertex and fragment source text, either may be absent. */
public class ProgramSource {

    private final String name;
    private final String vertexSource;
    private final String fragmentSource;

    public ProgramSource(String name, String vertexSource, String fragmentSource) {
        this.name = name;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getVertexSource() {
        return Optional.ofNullable(vertexSource);
    }

    public Optional<String> getFragmentSource() {
        return Optional.ofNullable(fragmentSource);
    }
}
