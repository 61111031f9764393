// Stand-in for Minecraft's client (not served here, not rebuilt): its screen, player, window, packs and task queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui(this);
    public LocalPlayer player;
    private final Window window = new Window();
    private final PackRepository resourcePacks = new PackRepository();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Queued for the client thread's next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host: one frame, which runs the tasks queued since the last one. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** Host: one client tick. */
    public void tick() {
        runTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public Window getWindow() {
        return window;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePacks;
    }
}
