// Stand-in for Minecraft (not served here): who runs a command, at what permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Holds a source's name, entity, level and one output; sendSuccess ignores broadcastToAdmins,
 * which Minecraft uses to tell operators too.
 */
public class CommandSourceStack {

    private final String name;
    private final Entity entity;
    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(String name, Entity entity, int permissionLevel, Consumer<String> output) {
        this.name = name;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getTextName() {
        return name;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.accept("§c" + message.getString());
    }
}
