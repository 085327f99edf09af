/*
 * Receives decoded server-to-client packets and passes each packet's fields to a matching
 * client-side static entry point, with the overload chosen by packet type. Most overloads first
 * require a loaded client level, so packets that arrive before a world is joined are ignored. The
 * invite, stats and anim book overloads open screens with no such check.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 集中承载客户端包处理出口。
 * 业务效果代码仍在各自的动画类中，本类只是按 packet 类型找到对应出口。
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPacketHandlers {

    /**
     * Static-only holder that is never instantiated.
     */
    private ClientPacketHandlers() {}

    /**
     * When level is null the packet is dropped, not queued, so a later join never replays it.
     */
    public static void handle(ScarePacket p) {
        if (Minecraft.getInstance().level != null) {
            ScareAnimClient.onScarePacket(p.maidId(), p.durationTicks());
        }
    }

    public static void handle(PullwbPacket p) {
        if (Minecraft.getInstance().level != null) {
            PullwbAnimClient.onPullwbPacket(p.maidId(), p.messageIndex());
        }
    }

    /**
     * This one is guarded on player instead, and only stores a flag.
     */
    public static void handle(PullEarStatePacket p) {
        if (Minecraft.getInstance().player != null) {
            PullEarClientEvents.setPullearActive(p.active());
        }
    }

    /**
     * The active flag is passed on unchanged, so the same packet type both starts and ends the
     * effect for that maid UUID.
     */
    public static void handle(CirclewbPacket p) {
        if (Minecraft.getInstance().level != null) {
            CirclewbAnimClient.onCirclewbPacket(p.maidId(), p.active());
        }
    }

    public static void handle(MoreExpressionPacket p) {
        if (Minecraft.getInstance().level != null) {
            MoreExpressionAnimClient.onPacket(p.maidId(), p.animIndex(), p.durationTicks());
        }
    }

    public static void handle(AfraidWeaponPacket p) {
        if (Minecraft.getInstance().level != null) {
            AfraidWeaponAnimClient.onPacket(p.maidId(), p.durationTicks());
        }
    }

    /**
     * Maid bell and fox totem states are keyed by network entity id rather than UUID, matching how
     * ModNetwork encodes them.
     */
    public static void handle(MaidBellStatePacket p) {
        if (Minecraft.getInstance().level != null) {
            MaidBellClient.onBowScaleState(p.entityId(), p.bowScaled());
        }
    }

    public static void handle(FoxTotemStatePacket p) {
        if (Minecraft.getInstance().level != null) {
            FoxTotemClient.onFoxFormState(p.entityId(), p.foxForm());
        }
    }

    /**
     * Passing null as the sound source stops this sound id in every category, not just one.
     */
    public static void handle(StopMaidSoundPacket p) {
        if (Minecraft.getInstance().level != null) {
            Minecraft.getInstance().getSoundManager().stop(p.soundId(), null);
        }
    }

    /**
     * Opens even when no level is loaded and gets only the maid's entity id.
     */
    public static void handle(EatTogetherInvitePacket p) {
        EatTogetherInviteScreen.open(p.maidEntityId());
    }

    /**
     * Replaces whatever screen is open with a new stats screen built from the three synced values,
     * again without a level check.
     */
    public static void handle(MaidStatsSyncPacket p) {
        Minecraft.getInstance().setScreen(new MaidStatsScreen(p.maidEntityId(), p.heart(), p.sleep(), p.food()));
    }

    public static void handle(AnimBookScreenPacket p) {
        AnimBookScreen.open();
    }
}
