/*
 * Mod entry point. The constructor registers the common config and passes the mod event bus to the
 * sound, item, block and creative-tab registration helpers. registerPayloads declares every custom
 * network payload with its direction, codec and handler. Many interactions are spread over several
 * payloads, such as client-sent start and end requests next to a client-bound state packet, or a
 * request answered by a sync packet. Each handler lambda only forwards to the packet class's
 * static handle.
 */
package cn.lanvovik.maid_cute_activity;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * This id, the annotation's modid and MOD_ID must stay identical, because MOD_ID also namespaces
 * payload ids such as maid_bell_state.
 */
@Mod("maid_cute_activity")
@EventBusSubscriber(modid = "maid_cute_activity", bus = EventBusSubscriber.Bus.MOD)
public class MaidCuteActivity {
    public static final String MOD_ID = "maid_cute_activity";

    public MaidCuteActivity(ModContainer container, IEventBus modEventBus) {
        // The config class is fully qualified because NeoForge's ModConfig is imported under the
        // same simple name. COMMON makes the config load on both client and server.
        container.registerConfig(ModConfig.Type.COMMON, cn.lanvovik.maid_cute_activity.config.ModConfig.CONFIG_SPEC);
        ModSounds.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModTabs.register(modEventBus);
    }

    /**
     * Found through the class-level EventBusSubscriber on the MOD bus, so it runs once during
     * startup, before any connection exists.
     */
    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Version string shared by every payload below. Client and server must register the same
        // version for these payload channels to match.
        PayloadRegistrar registrar = event.registrar("1");

        // Client -> Server packets.
        registrar.playToServer(
                PetHeadPacket.TYPE,
                PetHeadPacket.STREAM_CODEC,
                (packet, context) -> PetHeadPacket.handle(packet, context)
        );

        // playToServer payloads are accepted only when a client sends them, and their handle
        // receives a context for the sending player.
        registrar.playToServer(
                TailBrushPacket.TYPE,
                TailBrushPacket.STREAM_CODEC,
                (packet, context) -> TailBrushPacket.handle(packet, context)
        );

        // MaidStatsSyncPacket, registered last, carries heart, sleep and food values to the
        // client, where onMaidStatsSync opens MaidStatsScreen.
        registrar.playToServer(
                MaidStatsRequestPacket.TYPE,
                MaidStatsRequestPacket.STREAM_CODEC,
                (packet, context) -> MaidStatsRequestPacket.handle(packet, context)
        );

        // Hug and choke are registered only toward the server; no client-bound payload with those
        // names appears in this method.
        registrar.playToServer(
                HugPacket.TYPE,
                HugPacket.STREAM_CODEC,
                (packet, context) -> HugPacket.handle(packet, context)
        );
        registrar.playToServer(
                ChokePacket.TYPE,
                ChokePacket.STREAM_CODEC,
                (packet, context) -> ChokePacket.handle(packet, context)
        );

        // Pull-ear start / end.
        registrar.playToServer(
                PullEarStartPacket.TYPE,
                PullEarStartPacket.STREAM_CODEC,
                (packet, context) -> PullEarStartPacket.handle(packet, context)
        );
        // The client's pull-ear flag is set only through PullEarStatePacket, registered below, and
        // not by the start or end payloads.
        registrar.playToServer(
                PullEarEndPacket.TYPE,
                PullEarEndPacket.STREAM_CODEC,
                (packet, context) -> PullEarEndPacket.handle(packet, context)
        );
        registrar.playToServer(
                PetReactionStartPacket.TYPE,
                PetReactionStartPacket.STREAM_CODEC,
                (packet, context) -> PetReactionStartPacket.handle(packet, context)
        );
        registrar.playToServer(
                PetReactionEndPacket.TYPE,
                PetReactionEndPacket.STREAM_CODEC,
                (packet, context) -> PetReactionEndPacket.handle(packet, context)
        );
        // Wbhurt start / end.
        registrar.playToServer(
                WbhurtStartPacket.TYPE,
                WbhurtStartPacket.STREAM_CODEC,
                (packet, context) -> WbhurtStartPacket.handle(packet, context)
        );
        registrar.playToServer(
                WbhurtEndPacket.TYPE,
                WbhurtEndPacket.STREAM_CODEC,
                (packet, context) -> WbhurtEndPacket.handle(packet, context)
        );

        // Server -> Client packets.
        registrar.playToClient(
                ScarePacket.TYPE,
                ScarePacket.STREAM_CODEC,
                (packet, context) -> ScarePacket.handle(packet, context)
        );

        // PullwbPacket carries a maid id and a message index, which onPullwb hands to
        // PullwbAnimClient.
        registrar.playToClient(
                PullwbPacket.TYPE,
                PullwbPacket.STREAM_CODEC,
                (packet, context) -> PullwbPacket.handle(packet, context)
        );

        // Unlike the other client-bound state packets, its handler needs only a local player, not
        // a loaded level, and it sets one flag not tied to an entity.
        registrar.playToClient(
                PullEarStatePacket.TYPE,
                PullEarStatePacket.STREAM_CODEC,
                (packet, context) -> PullEarStatePacket.handle(packet, context)
        );

        registrar.playToClient(
                CirclewbPacket.TYPE,
                CirclewbPacket.STREAM_CODEC,
                (packet, context) -> CirclewbPacket.handle(packet, context)
        );
        // MoreExpressionPacket is the only animation payload here that carries an animation index
        // in addition to the maid id and duration.
        registrar.playToClient(
                MoreExpressionPacket.TYPE,
                MoreExpressionPacket.STREAM_CODEC,
                (packet, context) -> MoreExpressionPacket.handle(packet, context)
        );
        registrar.playToClient(
                AfraidWeaponPacket.TYPE,
                AfraidWeaponPacket.STREAM_CODEC,
                (packet, context) -> AfraidWeaponPacket.handle(packet, context)
        );

        // 同步摇铃姿态
        registrar.playToClient(
                MaidBellStatePacket.TYPE,
                MaidBellStatePacket.STREAM_CODEC,
                (packet, context) -> MaidBellStatePacket.handle(packet, context)
        );

        // 同步小狐狸真身形态
        registrar.playToClient(
                FoxTotemStatePacket.TYPE,
                FoxTotemStatePacket.STREAM_CODEC,
                (packet, context) -> FoxTotemStatePacket.handle(packet, context)
        );

        // Carries a sound id that the client stops in every category through the sound manager.
        registrar.playToClient(
                StopMaidSoundPacket.TYPE,
                StopMaidSoundPacket.STREAM_CODEC,
                (packet, context) -> StopMaidSoundPacket.handle(packet, context)
        );

        // Eat-together.
        registrar.playToClient(
                EatTogetherInvitePacket.TYPE,
                EatTogetherInvitePacket.STREAM_CODEC,
                (packet, context) -> EatTogetherInvitePacket.handle(packet, context)
        );
        // Within this pair the direction differs: the invite is client-bound and the choice is
        // server-bound, so each half uses its own registration method.
        registrar.playToServer(
                EatTogetherChoicePacket.TYPE,
                EatTogetherChoicePacket.STREAM_CODEC,
                (packet, context) -> EatTogetherChoicePacket.handle(packet, context)
        );

        // Animation-book screen.
        registrar.playToClient(
                AnimBookScreenPacket.TYPE,
                AnimBookScreenPacket.STREAM_CODEC,
                (packet, context) -> AnimBookScreenPacket.handle(packet, context)
        );

        // Night raid.
        registrar.playToClient(
                NightRaidStatePacket.TYPE,
                NightRaidStatePacket.STREAM_CODEC,
                (packet, context) -> NightRaidStatePacket.handle(packet, context)
        );
        // NightRaidSleepToDayPacket is the only night-raid payload sent from client to server.
        registrar.playToClient(
                NightRaidMaidSleepPacket.TYPE,
                NightRaidMaidSleepPacket.STREAM_CODEC,
                (packet, context) -> NightRaidMaidSleepPacket.handle(packet, context)
        );

        registrar.playToServer(
                NightRaidSleepToDayPacket.TYPE,
                NightRaidSleepToDayPacket.STREAM_CODEC,
                (packet, context) -> NightRaidSleepToDayPacket.handle(packet, context)
        );

        // 刷毛
        registrar.playToServer(
                BrushPartPacket.TYPE,
                BrushPartPacket.STREAM_CODEC,
                (packet, context) -> BrushPartPacket.handle(packet, context)
        );
        registrar.playToServer(
                BrushControlPacket.TYPE,
                BrushControlPacket.STREAM_CODEC,
                (packet, context) -> BrushControlPacket.handle(packet, context)
        );
        // BrushModeStatePacket and BrushRequestStatePacket both map an entity id to an active flag
        // on the client, but only the mode handler waits for a loaded level.
        registrar.playToClient(
                BrushModeStatePacket.TYPE,
                BrushModeStatePacket.STREAM_CODEC,
                (packet, context) -> BrushModeStatePacket.handle(packet, context)
        );
        registrar.playToClient(
                BrushRequestStatePacket.TYPE,
                BrushRequestStatePacket.STREAM_CODEC,
                (packet, context) -> BrushRequestStatePacket.handle(packet, context)
        );
        // Brush request.
        registrar.playToClient(
                BrushRequestOpenPacket.TYPE,
                BrushRequestOpenPacket.STREAM_CODEC,
                (packet, context) -> BrushRequestOpenPacket.handle(packet, context)
        );
        // Like eat-together, the brush request uses a client-bound open payload next to a
        // server-bound choice payload.
        registrar.playToServer(
                BrushRequestChoicePacket.TYPE,
                BrushRequestChoicePacket.STREAM_CODEC,
                (packet, context) -> BrushRequestChoicePacket.handle(packet, context)
        );
        registrar.playToClient(
                TailBrushStatePacket.TYPE,
                TailBrushStatePacket.STREAM_CODEC,
                (packet, context) -> TailBrushStatePacket.handle(packet, context)
        );
        // Hold-hand start and end arrive from the client. HoldHandStatePacket reports a per-entity
        // active flag back, and HoldHandClientState stores it.
        registrar.playToServer(
                HoldHandStartPacket.TYPE,
                HoldHandStartPacket.STREAM_CODEC,
                (packet, context) -> HoldHandStartPacket.handle(packet, context)
        );
        registrar.playToServer(
                HoldHandEndPacket.TYPE,
                HoldHandEndPacket.STREAM_CODEC,
                (packet, context) -> HoldHandEndPacket.handle(packet, context)
        );
        registrar.playToClient(
                HoldHandStatePacket.TYPE,
                HoldHandStatePacket.STREAM_CODEC,
                (packet, context) -> HoldHandStatePacket.handle(packet, context)
        );

        // Its client handler opens the stats screen without checking for a loaded level, unlike
        // most other client-bound packets here.
        registrar.playToClient(
                MaidStatsSyncPacket.TYPE,
                MaidStatsSyncPacket.STREAM_CODEC,
                (packet, context) -> MaidStatsSyncPacket.handle(packet, context)
        );
    }
}
