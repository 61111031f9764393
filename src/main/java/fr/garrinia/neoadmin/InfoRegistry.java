package fr.garrinia.neoadmin;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Annuaire extensible des sections « informations ». Les sections joueur sont décrites par une
 * {@link InfoEntry} et ont un provider qui remplit un JsonObject à partir du joueur ; les sections
 * serveur ont un provider qui produit un JsonObject à partir du serveur.
 */
public final class InfoRegistry {

    public record InfoEntry(String name, String title, String group) {}

    /** Ordre d'enregistrement conservé. Thread-safe en lecture. */
    static final List<InfoEntry> entries = new CopyOnWriteArrayList<>();

    /**
     * Keyed by group: a second player section with the same group replaces the provider, yet both
     * entries stay listed. Both maps keep first-registration order.
     */
    static final Map<String, BiConsumer<ServerPlayer, JsonObject>> playerProviders = new LinkedHashMap<>();
    static final Map<String, Function<MinecraftServer, JsonObject>> serverProviders = new LinkedHashMap<>();

    /** Enregistre une section joueur ; le provider est indexé par {@code group}. */
    public static synchronized void registerPlayerInfo(String name, String title, String group,
                                                       BiConsumer<ServerPlayer, JsonObject> provider) {
        entries.add(new InfoEntry(name, title, group));
        playerProviders.put(group, provider);
    }

    /** Enregistre une section serveur : provider rempli à partir du serveur. */
    public static synchronized void registerServerInfo(String name,
                                                       Function<MinecraftServer, JsonObject> provider) {
        // A reused name replaces the earlier provider but keeps its original position in
        // iteration.
        serverProviders.put(name, provider);
    }

    private InfoRegistry() {}
}
