// Stand-in for NeoForge (not served here): the moment mods register key categories and mappings (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {

    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        categories.add(category);
    }

    /** A mapping's category must have been registered first. */
    public void register(KeyMapping mapping) {
        if (!categories.contains(mapping.getCategory())) {
            throw new IllegalStateException("Key category " + mapping.getCategory().id() + " is not registered");
        }
        KeyMapping.REGISTERED.add(mapping);
    }
}
