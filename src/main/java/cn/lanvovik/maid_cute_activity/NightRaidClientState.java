/*
 * Keeps client-side night raid flags in static fields safe to read across threads: whether the
 * player is in a raid, which maid entity ids are sleeping_on_player, and whether free cam is on.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 状态：玩家是否在夜袭关卡、哪些女仆 entity id 使用 sleeping_on_player、自由视角是否激活。
 */
public final class NightRaidClientState {

    private static volatile boolean playerInRaid = false;
    private static final Set<Integer> SLEEPING_ON_PLAYER = ConcurrentHashMap.newKeySet();
    private static volatile boolean freeCamActive = false;

    private NightRaidClientState() {
    }

    public static boolean isPlayerInRaid() {
        return playerInRaid;
    }

    public static void setPlayerInRaid(boolean active) {
        playerInRaid = active;
        // Leaving a raid also empties the id set and clears the free-cam flag.
        if (!active) {
            SLEEPING_ON_PLAYER.clear();
            freeCamActive = false;
        }
    }

    public static boolean isSleepingOnPlayer(int entityId) {
        return SLEEPING_ON_PLAYER.contains(entityId);
    }

    public static void setSleepingOnPlayer(int entityId, boolean sleeping) {
        if (sleeping) {
            SLEEPING_ON_PLAYER.add(entityId);
        } else {
            SLEEPING_ON_PLAYER.remove(entityId);
        }
    }

    public static boolean isFreeCamActive() {
        return freeCamActive;
    }

    public static void setFreeCamActive(boolean active) {
        freeCamActive = active;
    }
}
