/*
 * Swaps the dedicated server's message of the day for text from MotdManager whenever that manager
 * is enabled, and otherwise leaves the server's own value.
 */
package fr.garrinia.neoadmin.mixin;

import fr.garrinia.neoadmin.MotdManager;

import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DedicatedServer.class, remap = false)
public abstract class DedicatedServerMixin {

    /**
     * Runs before the original body, and being cancellable, setting a return value skips it.
     */
    @Inject(method = "getMotd", at = @At("HEAD"), cancellable = true, remap = false)
    private void neoadmin$motd(CallbackInfoReturnable<String> returnable) {
        try {
            if (MotdManager.enabled()) {
                // Casting through Object lets this mixin stand in for the server instance it is
                // merged into.
                returnable.setReturnValue(MotdManager.render((DedicatedServer) (Object) this));
            }
        } catch (RuntimeException ignored) {
            // On failure the server's own MOTD is returned.
        }
    }
}
