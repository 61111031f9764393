/*
 * Mod entry point that wires networking, game events and the /admin command to AdminActions,
 * AnticheatGuard, MotdManager and ServerMetrics. Payload handlers are registered on the mod bus,
 * while this instance is registered on the NeoForge game bus for the @SubscribeEvent methods.
 * Player behaviour events are forwarded to the guard, and the server tick drives MOTD, guard and
 * metrics on different periods. Action payloads from clients are parsed and handed to
 * AdminActions.handleAction. openPanel is the single place a snapshot is sent back, and it checks
 * permission first.
 */
package fr.garrinia.neoadmin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.garrinia.neoadmin.crypto.ActionPayload;
import fr.garrinia.neoadmin.crypto.AdminDataPayload;
import fr.garrinia.neoadmin.network.ModReportPayload;
import fr.garrinia.neoadmin.client.ClientCalls;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoAdmin — panneau d'administration in-game.
 *
 * Tout passe par des payloads personnalisés : l'écran pilote le serveur via
 * des actions, exécutées avec les droits de l'administrateur.
 */
@Mod(NeoAdminMod.MOD_ID)
public class NeoAdminMod {
    public static final String MOD_ID = "neoadmin";

    /**
     * Payload registration must go through the mod bus; gameplay and command events come through
     * NeoForge.EVENT_BUS.
     */
    public NeoAdminMod(IEventBus bus) {
        bus.addListener(this::registerPayloads);
        NeoForge.EVENT_BUS.register(this);
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Protocol version "1"; optional() lets a peer connect even when it lacks these payloads.
        PayloadRegistrar registrar = event.registrar("1").optional();
        // Le serveur envoie l'état au client (et ouvre l'écran si demandé).
        registrar.playToClient(AdminDataPayload.TYPE, AdminDataPayload.STREAM_CODEC,
                (payload, ctx) -> ClientCalls.dispatchOpen(payload));
        // Rapport de mods : consommé par le guard côté serveur, transmis au client sinon.
        registrar.playBidirectional(ModReportPayload.TYPE, ModReportPayload.STREAM_CODEC,
                // The first handler runs on the client and hands the session packet on. The
                // second runs on the server and only acts for a player sender.
                (payload, ctx) -> ClientCalls.dispatchData(payload.data()),
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer player) {
                        AnticheatGuard.onModPayload(player, payload.data());
                    }
                });
        // Le client déclenche une action de l'écran admin.
        registrar.playToServer(ActionPayload.TYPE, ActionPayload.STREAM_CODEC, (payload, ctx) -> {
            // Only a player sender is handled; the permission check happens inside handleAction.
            if (ctx.player() instanceof ServerPlayer player) {
                try {
                    // Any RuntimeException, whether from malformed JSON, a non-object root or a
                    // failed field validation, ends up as the single "Action invalide" message.
                    JsonObject action = JsonParser.parseString(payload.json()).getAsJsonObject();
                    AdminActions.handleAction(player, action);
                } catch (RuntimeException e) {
                    player.sendSystemMessage(Component.literal("§c[NeoAdmin] Action invalide."));
                }
            }
        });
    }

    // ===============================================================================================
    // Anti-cheat serveur (AnticheatGuard) : les hooks comportementaux alimentent le guard.
    // ===============================================================================================

    @SubscribeEvent
    public void onStarted(ServerStartedEvent event) {
        // MOTD and guard settings are read once the server has started, and again by /admin guard
        // reload.
        MotdManager.load();
        AnticheatGuard.loadConfig();
    }

    @SubscribeEvent
    public void onBreak(BlockDropsEvent event) {
        // The breaker may be absent or not a player, so non-player drops are ignored.
        if (event.getBreaker() instanceof ServerPlayer player) {
            AnticheatGuard.onBlockBreak(player, event.getPos().getX(), event.getPos().getY(), event.getPos().getZ());
        }
    }

    @SubscribeEvent
    public void onHit(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AnticheatGuard.onAttack(player, event.getTarget());
        }
    }

    @SubscribeEvent
    public void onPickup(ItemEntityPickupEvent.Post event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // The guard receives the count of the original stack picked up.
            AnticheatGuard.onPickup(player, event.getOriginalStack().getCount());
        }
    }

    @SubscribeEvent
    public void onToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            AnticheatGuard.onDrop(player, event.getEntity().getItem().getCount());
        }
    }

    @SubscribeEvent
    public void onTp(EntityTeleportEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Teleports and, below, dimension changes both reset the guard's movement state for
            // the player.
            AnticheatGuard.resetMovement(player);
        }
    }

    @SubscribeEvent
    public void onDim(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AnticheatGuard.resetMovement(player);
        }
    }

    @SubscribeEvent
    public void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AnticheatGuard.onJoin(player);
        }
    }

    /**
     * Counts post-ticks since class load; at 20 ticks per second the % 20 branch runs about once a
     * second and the % 200 branch about every 10 s.
     */
    private static int tickCounter = 0;

    @SubscribeEvent
    public void onTick(ServerTickEvent.Post event) {
        tickCounter++;
        if (tickCounter % 20 == 0) {
            MotdManager.tick(event.getServer());
        }
        // The guard runs every tick and gets the counter so it can schedule its own periodic work.
        AnticheatGuard.tick(event.getServer(), tickCounter);
        // Métriques : échantillon toutes les 10 s env.
        if (tickCounter % 200 == 0) {
            ServerMetrics.recordSample(event.getServer());
        }
    }

    @SubscribeEvent
    public void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("admin")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("guard")
                                .then(Commands.literal("learn")
                                        .then(Commands.argument("joueur", StringArgumentType.word())
                                                .executes(context -> {
                                                    String name = StringArgumentType.getString(context, "joueur");
                                                    // The number of fingerprints added is also the
                                                    // command's return value.
                                                    int count = AnticheatGuard.whitelistMods(name);
                                                    context.getSource().sendSuccess(() -> Component.literal(
                                                            "§a[Guard] " + count + " empreinte(s) de "
                                                                    + name + " ajoutée(s) à la liste blanche."), true);
                                                    return count;
                                                }))))
                        .then(Commands.literal("reload")
                                .executes(context -> {
                                    MotdManager.load();
                                    AnticheatGuard.loadConfig();
                                    // Passing true also logs the success message to other
                                    // operators.
                                    context.getSource().sendSuccess(() -> Component.literal(
                                            "§a[NeoAdmin] motd.json et guard.json rechargés."), true);
                                    return 1;
                                }))
                        .executes(context -> {
                            // Only a player can receive the screen; console or command-block
                            // sources get a failure message.
                            if (context.getSource().getEntity() instanceof ServerPlayer player) {
                                openPanel(player, true);
                            } else {
                                context.getSource().sendFailure(Component.literal("Commande réservée aux joueurs."));
                            }
                            return 1;
                        }));
    }

    /** Envoie au joueur l'instantané d'état du serveur et ouvre l'écran si demandé. */
    public static void openPanel(ServerPlayer player, boolean open) {
        // Checked again here because handleAction and the /admin command both call this method,
        // and a player who lost permission must get nothing.
        if (!AdminActions.hasAdminPermission(player)) {
            return;
        }
        // The snapshot is sent as a JSON string; the open flag tells the client whether to open
        // the screen or only update it.
        PacketDistributor.sendToPlayer(player,
                new AdminDataPayload(AdminActions.buildStatus(player).toString(), open));
    }
}
