/*
 * Routes decoded server-to-client packets to their client-side animation, state, sound or screen
 * code, unpacking each packet's fields into plain arguments. Most handlers drop the packet when
 * the client has no loaded level. onPullEarState checks for a local player instead, and
 * onMaidStatsSync and onBrushRequestState run with no check at all. MaidBellStatePacket.handle
 * reaches its handler through enqueueWork, so that call runs on the main client thread.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.client.Minecraft;

public final class MaidClientPacketHandler {
    private MaidClientPacketHandler() {
    }

    /**
     * A null level means no world is loaded. Handlers that look up maids by entity id use this as
     * their guard and ignore the packet in that case.
     */
    private static boolean levelReady() {
        return Minecraft.getInstance().level != null;
    }

    public static void onAfraidWeapon(AfraidWeaponPacket packet) {
        if (!levelReady()) {
            return;
        }
        AfraidWeaponAnimClient.onPacket(packet.maidId(), packet.durationTicks());
    }

    public static void onCirclewb(CirclewbPacket packet) {
        if (!levelReady()) {
            return;
        }
        CirclewbAnimClient.onCirclewbPacket(packet.maidId(), packet.active());
    }

    public static void onFoxTotemState(FoxTotemStatePacket packet) {
        if (!levelReady()) {
            return;
        }
        FoxTotemClient.onFoxFormState(packet.entityId(), packet.foxForm());
    }

    public static void onMaidBellState(MaidBellStatePacket packet) {
        if (!levelReady()) {
            return;
        }
        MaidBellClient.onBowScaleState(packet.entityId(), packet.bowScaled());
    }

    public static void onMoreExpression(MoreExpressionPacket packet) {
        if (!levelReady()) {
            return;
        }
        MoreExpressionAnimClient.onPacket(packet.maidId(), packet.animIndex(), packet.durationTicks());
    }

    public static void onPullEarState(PullEarStatePacket packet) {
        // This packet carries no entity id, only a single flag, so only the presence of the local
        // player is checked.
        if (Minecraft.getInstance().player == null) {
            return;
        }
        PullEarClientEvents.setPullearActive(packet.active());
    }

    public static void onPullwb(PullwbPacket packet) {
        if (!levelReady()) {
            return;
        }
        PullwbAnimClient.onPullwbPacket(packet.maidId(), packet.messageIndex());
    }

    public static void onScare(ScarePacket packet) {
        if (!levelReady()) {
            return;
        }
        ScareAnimClient.onScarePacket(packet.maidId(), packet.durationTicks());
    }

    public static void onStopMaidSound(StopMaidSoundPacket packet) {
        if (!levelReady()) {
            return;
        }
        // A null category makes the sound manager stop the sound with this id in every sound
        // source.
        Minecraft.getInstance().getSoundManager().stop(packet.soundId(), null);
    }

    public static void onMaidStatsSync(MaidStatsSyncPacket packet) {
        // Opens the stats screen unconditionally, replacing any open screen, with the heart, sleep
        // and food values received.
        Minecraft.getInstance().setScreen(new MaidStatsScreen(packet.maidEntityId(), packet.heart(), packet.sleep(), packet.food()));
    }

    public static void onBrushModeState(BrushModeStatePacket packet) {
        if (!levelReady()) {
            return;
        }
        BrushClientState.setActive(packet.entityId(), packet.active());
    }

    public static void onHoldHandState(HoldHandStatePacket packet) {
        if (!levelReady()) {
            return;
        }
        HoldHandClientState.setActive(packet.entityId(), packet.active());
    }

    public static void onBrushRequestState(BrushRequestStatePacket packet) {
        BrushRequestClientState.setActive(packet.maidEntityId(), packet.active());
    }
}
