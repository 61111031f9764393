// Stand-in for Minecraft's dedicated server (not served here, not rebuilt). The mods' mixins are applied by MixinApplier.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.MixinApplier;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class DedicatedServer extends MinecraftServer {

    @Override
    public String getMotd() {
        CallbackInfoReturnable<String> returnable = new CallbackInfoReturnable<>("getMotd", true);
        MixinApplier.injectHead(this, "getMotd", returnable);
        return returnable.isCancelled() ? returnable.getReturnValue() : super.getMotd();
    }
}
