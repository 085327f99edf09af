/*
 * Client-only camera entity created fresh for each free-cam session by NightRaidClient, built on
 * the real player's connection, stats and recipe book, with both trailing LocalPlayer constructor
 * flags false, and always reporting itself as a spectator.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.stats.StatsCounter;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * 夜袭自由视角用的仅客户端相机实体，继承 LocalPlayer 并始终视为旁观者。
 */
@OnlyIn(Dist.CLIENT)
public class NightRaidFreeCamEntity extends LocalPlayer {

    public NightRaidFreeCamEntity(Minecraft minecraft, ClientLevel level,
                                  ClientPacketListener connection, StatsCounter stats, ClientRecipeBook recipeBook) {
        super(minecraft, level, connection, stats, recipeBook, false, false);
    }

    /**
     * 始终返回 true，使相机实体按旁观者处理。
     */
    @Override
    public boolean isSpectator() {
        return true;
    }
}
