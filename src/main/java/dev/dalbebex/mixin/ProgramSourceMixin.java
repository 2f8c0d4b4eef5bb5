/*
 * Rewrites Iris shader program source text after the vertex and fragment getters return it. Each
 * returned source goes with the program's name to ShaderHooks, and the returned Optional is
 * replaced only when the hook yields a different non-null string. On any throwable the error is
 * logged and the getter's own result stands.
 */
package dev.dalbebex.mixin;

import dev.dalbebex.DalbeBex;
import dev.dalbebex.ShaderHooks;

import java.util.Optional;

import net.irisshaders.iris.shaderpack.programs.ProgramSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ProgramSource.class, remap = false)
public abstract class ProgramSourceMixin {
    /**
     * With require = 0, a missing target method leaves the injection unapplied instead of failing
     * at load.
     */
    @Inject(method = "getVertexSource", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void dalbebex$patchVertex(CallbackInfoReturnable<Optional<String>> cir) {
        try {
            Optional<String> inValue = cir.getReturnValue();
            // A null or empty Optional means there is no source to patch.
            if (inValue == null || inValue.isEmpty()) {
                return;
            }

            String input = inValue.get();
            String output = ShaderHooks.vertex(((ProgramSource) (Object) this).getName(), input);

            // If the hook made no change, the getter's own Optional is kept.
            if (output != null && !output.equals(input)) {
                cir.setReturnValue(Optional.of(output));
            }
        } catch (Throwable throwable) {
            // Catching Throwable keeps a hook failure from interrupting shader loading.
            DalbeBex.warn("Skipped patching a vertex shader because of an error: " + throwable);
        }
    }

    @Inject(method = "getFragmentSource", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void dalbebex$patchFragment(CallbackInfoReturnable<Optional<String>> cir) {
        try {
            Optional<String> inValue = cir.getReturnValue();
            if (inValue == null || inValue.isEmpty()) {
                return;
            }

            String input = inValue.get();
            String output = ShaderHooks.fragment(((ProgramSource) (Object) this).getName(), input);

            if (output != null && !output.equals(input)) {
                cir.setReturnValue(Optional.of(output));
            }
        } catch (Throwable throwable) {
            DalbeBex.warn("Skipped patching a fragment shader because of an error: " + throwable);
        }
    }
}
