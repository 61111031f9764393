package fr.garrinia.neoadmin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.ExampleHost;

import fr.garrinia.neoadmin.crypto.ActionPayload;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** The mod booted once through the host example, in a temporary game directory, with Admin (level 4, mod) and Steve (level 0, no mod). */
public final class Game {

    public static final Path DIR;
    public static final ExampleHost HOST;
    public static final ServerPlayer STEVE;
    private static final Pattern STATE = Pattern.compile("window\\.AD\\.onState\\(JSON\\.parse\\((\".*\")\\)\\);");

    static {
        try {
            DIR = Files.createTempDirectory("neoadmin");
            Files.createDirectories(DIR.resolve("mods"));
            HOST = new ExampleHost(DIR, "Admin", 4, false);
            STEVE = HOST.connect("Steve", 0, false);
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private Game() {}

    public interface Step {
        void run() throws Exception;
    }

    /** What the step printed: what the players and the operator see. */
    public static String out(Step step) {
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            step.run();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        } finally {
            System.setOut(console);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** A line typed into the host. */
    public static String line(String line) {
        return out(() -> HOST.handle(line));
    }

    /** A page action sent by the client, as the panel sends it. */
    public static String action(String json) {
        return out(() -> ClientPacketDistributor.sendToServer(new ActionPayload(json)));
    }

    public static String tick(int count) {
        return out(() -> HOST.tick(count));
    }

    /** The last state that the printed output handed to the page. */
    public static JsonObject state(String output) {
        Matcher matcher = STATE.matcher(output);
        String literal = null;
        while (matcher.find()) {
            literal = matcher.group(1);
        }
        return JsonParser.parseString(JsonParser.parseString(literal).getAsString()).getAsJsonObject();
    }

    /** The panel opened and its page ready: the state it received. */
    public static JsonObject openPanel() {
        line("/admin");
        return state(line("@@AD@@{\"a\":\"ready\"}"));
    }

    public static String closePanel() {
        return line("@@AD@@{\"a\":\"close\"}");
    }

    /** The guard snapshot's entry for that player, null when absent. */
    public static JsonObject guard(String name) {
        for (var entry : AnticheatGuard.snapshot(HOST.server).getAsJsonArray("players")) {
            if (entry.getAsJsonObject().get("name").getAsString().equals(name)) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    public static String read(String file) throws Exception {
        Path path = DIR.resolve("config/neoadmin").resolve(file);
        return Files.exists(path) ? Files.readString(path) : "";
    }
}
