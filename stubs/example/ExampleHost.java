// Host example (not part of the mod): does the part of NeoForge, the dedicated server and one player's client that
// NeoAdmin needs, over the stand-ins of stubs/, and lets a user drive it from standard input (see README).
package example;

import com.mojang.authlib.GameProfile;

import de.keksuccino.rinku.Rinku;

import fr.garrinia.neoadmin.NeoAdminMod;
import fr.garrinia.neoadmin.client.NeoAdminClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.MixinApplier;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Drives the mod without the game: the constructor loads it on both sides, starts the server and
 * joins one player, then main passes each input line to handle until quit or end of input.
 */
public final class ExampleHost {

    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public final DedicatedServer server;
    public final Minecraft client = Minecraft.getInstance();
    public final ServerPlayer player;
    private final boolean paced;

    /** Loads the mod on both sides, starts the server and connects a player whose client runs the mod. */
    public ExampleHost(Path gameDir, String name, int permissionLevel, boolean paced) {
        this.paced = paced;
        // Must come before the server is created, since MinecraftServer resolves its world folder
        // from the game directory as its fields are set.
        FMLPaths.loadAbsolutePaths(gameDir);
        new NeoAdminMod(modBus);
        subscribe(NeoAdminClient.class);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        server = MixinApplier.create(DedicatedServer.class);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        player = connect(name, permissionLevel, true);
    }

    /** As FML does for an @EventBusSubscriber: mod-bus events on the mod bus, the others on the game bus. */
    private void subscribe(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class)) {
                method.setAccessible(true);
                Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
                listen(IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS, type, method);
            }
        }
    }

    private static <T extends Event> void listen(IEventBus bus, Class<T> type, Method method) {
        bus.addListener(type, event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException exception) {
                throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    /** A player joins; with the mod, it is this client's player and its client logs in first. */
    public ServerPlayer connect(String name, int permissionLevel, boolean withMod) {
        ServerPlayer joining = new ServerPlayer(server,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name), permissionLevel);
        if (withMod) {
            client.player = new LocalPlayer(joining.getGameProfile(), new ClientPacketListener(joining));
            joining.connection = new ServerGamePacketListenerImpl(client.player);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        }
        server.getPlayerList().placeNewPlayer(joining);
        return joining;
    }

    /** Server and client ticks; paced at 20 a second as the game runs. */
    public void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            long start = System.nanoTime();
            server.tickServer();
            client.tick();
            if (paced) {
                Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
            }
        }
    }

    /** One line of input, after the frame that passed while it was typed; false on quit. */
    public boolean handle(String line) throws InterruptedException {
        client.runTasks();
        if (line.equals("quit")) {
            return false;
        } else if (line.startsWith("/")) {
            client.player.connection.sendCommand(line.substring(1));
        } else if (line.equals("key")) {
            // Only already registered mappings count the press; the tick after it runs the client
            // tick listeners while the press is pending.
            KeyMapping.click(GLFW.GLFW_KEY_K);
            client.tick();
        } else if (line.equals("click")) {
            NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
        } else if (line.matches("tick( \\d+)?")) {
            // A bare "tick" runs one tick; "tick 5" parses the text after the space, so it runs
            // five.
            tick(line.equals("tick") ? 1 : Integer.parseInt(line.substring(5)));
        } else if (line.startsWith("@@AD@@")) {
            Rinku.getClient().consoleMessage(line);
            client.runTasks();
        } else if (!line.isEmpty()) {
            System.out.println("? /<commande> | key | click | tick [N] | @@AD@@<json> | quit");
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost(Path.of(""), args.length > 0 ? args[0] : "Admin",
                args.length > 1 ? Integer.parseInt(args[1]) : 4, true);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && host.handle(line.trim()); ) {
            System.out.flush();
        }
        System.exit(0);
    }
}
