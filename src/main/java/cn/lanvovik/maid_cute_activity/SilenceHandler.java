/*
 * Silences a maid's voice on the server after a player hits her with the silences stick.
 * onMaidSoundPlay is asked before each maid sound: it blocks non-hurt maid sounds while she is
 * silenced and otherwise records them with their game time. A stick hit sends stop packets for
 * sounds recorded within the interrupt window, sets the silence end tick and has the maid speak a
 * line. Per-maid state lives in STATES keyed by UUID and is dropped when she dies or when a sweep
 * every 200 ticks runs.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class SilenceHandler {

  private static final int BLACK_COLOR = 0x000000;

  private static final Random RANDOM = new Random();
  /**
   * The hit handler picks one of these six lines uniformly at random and uses it for both the
   * bubble and the chat message.
   */
  private static final String[] APOLOGY_MESSAGES = {
    "\u5bf9\u4e0d\u8d77\u5bf9\u4e0d\u8d77...\u6211\u4e0d\u8be5\u5435\u60a8\u7684...\u5bf9\u4e0d\u8d77...",
    "\u5bf9\u4e0d\u8d77...\u9976\u4e86\u6211\u5427...\u6211\u4f1a\u5b89\u5b89\u9759\u9759\u7684...",
    "\u5bf9\u4e0d\u8d77\u5bf9\u4e0d\u8d77...\u522b\u4f24\u5bb3\u6211...\u6211\u4f1a\u5b89\u5b89\u9759\u9759\u7684...",
    "\u6c42\u4f60\u4e86...\u522b\u4f24\u5bb3\u6211...\u6211\u4e0d\u4f1a\u518d\u8bf4\u8bdd\u4e86",
    "\u6211\u4f1a\u5b89\u9759\u7684...\u522b\u6740\u6211...\u6c42\u6c42\u4f60...",
    "\u6211\u9519\u4e86...\u6211\u4e0d\u8be5\u5435\u95f9\u7684...\u9976\u4e86\u6211\u5427..."
  };

  /**
   * Entries are created on demand by computeIfAbsent, on a maid's first recorded sound or first
   * stick hit.
   */
  private static final Map<UUID, SilenceState> STATES = new ConcurrentHashMap<>();

  private SilenceHandler() {}

  /**
   * Returns false on the client without reading STATES. On the server, silenced means game time is
   * strictly before silenceEndTick, so a fresh state never counts.
   */
  public static boolean isSilenced(EntityMaid maid) {
    if (maid.level().isClientSide()) return false;
    final SilenceState s = STATES.get(maid.getUUID());
    if (s == null) return false;
    return ((ServerLevel) maid.level()).getGameTime() < s.silenceEndTick;
  }

  // ---------------- 1) maid sound tap ----------------

  public static boolean onMaidSoundPlay(EntityMaid maid, SoundEvent sound) {
    final ResourceLocation loc = sound.getLocation();
    // Sounds whose path does not start with maid are neither blocked nor recorded.
    if (!loc.getPath().startsWith("maid")) return true;

    // 女仆铃铛不受静音影响
    if (loc.equals(ModSounds.MAID_BELL.get().getLocation())) return true;

    // 受伤（受击）音不受静音影响：无论是否处于静音状态，都允许播放
    final boolean isHurt = isHurtSound(loc.getPath());

    // 如果目前正在被静音，并且是非 hurt 音，取消播放
    if (isSilenced(maid) && !isHurt) {
      // 不记录开始时间，也不启动任何新的静音
      return false; // 阻止声音播放
    }

    // 不是 hurt 的播放，就记录到最近播放的声音列表里
    if (!isHurt) {
      // State is created here too, so a maid that has only spoken already has an entry for a later
      // stick hit.
      final SilenceState s = STATES.computeIfAbsent(maid.getUUID(), k -> new SilenceState());
      final ServerLevel level = (ServerLevel) maid.level();
      final long now = level.getGameTime();
      final int window = ModConfig.CONFIG.silencesStickInterruptWindowTicks.get();
      s.recentSounds.put(loc, now);
      // Example with a 40-tick window: a sound recorded at tick 100 survives pruning at tick 140
      // (gap 40) and is dropped at tick 141.
      s.recentSounds.entrySet().removeIf(e -> now - e.getValue() > window);
    } 
    // Hurt sounds reach here unrecorded, so a later stick hit never stops them.
    return true;
  }

  /**
   * Sends a stop packet for each recorded sound still inside the window, then clears the record so
   * those sounds are not stopped again.
   */
  public static void stopRecentMaidSounds(EntityMaid maid) {
    if (maid.level().isClientSide()) return;
    final SilenceState s = STATES.get(maid.getUUID());
    if (s == null) return;

    final ServerLevel level = (ServerLevel) maid.level();
    final long now = level.getGameTime();
    final int window = ModConfig.CONFIG.silencesStickInterruptWindowTicks.get();
    for (Map.Entry<ResourceLocation, Long> e : s.recentSounds.entrySet()) {
      if (now - e.getValue() <= window) {
        NetworkHandler.sendToNearby(maid, new StopMaidSoundPacket(maid.getId(), e.getKey()));
      }
    }
    s.recentSounds.clear();
  }

  private static boolean isHurtSound(String path) {
    // Substring match: a path containing hurt anywhere counts.
    return path.contains("hurt");
  }

  // ---------------- 2) hit trigger ----------------

  @SubscribeEvent
  public static void onLivingDamage(LivingDamageEvent.Pre event) {
    if (!(event.getEntity() instanceof EntityMaid maid)) return;
    if (maid.level().isClientSide()) return;
    if (!ModConfig.CONFIG.silencesStickEnabled.get()) return;

    // 仅处理“玩家攻击者”且“手持物品为 silences_stick”
    if (!(event.getSource().getEntity() instanceof Player player)) return;
    ItemStack held = player.getMainHandItem();
    // Only a silences stick in the main hand counts; one in the off hand, or any other item, is
    // ignored.
    if (!held.is(ModItems.SILENCES_STICK.get())) return;

    final ServerLevel level = (ServerLevel) maid.level();
    final long now = level.getGameTime();

    // 启动静默前，立即追溯最近触发的普通语音音效并中断
    final SilenceState s = STATES.computeIfAbsent(maid.getUUID(), k -> new SilenceState());
    final int window = ModConfig.CONFIG.silencesStickInterruptWindowTicks.get();
    // Stopping comes before the clear below, and sounds blocked during the silence are never
    // recorded, so this is the only point at which these sounds get interrupted.
    for (Map.Entry<ResourceLocation, Long> e : s.recentSounds.entrySet()) {
      if (now - e.getValue() <= window) {
        NetworkHandler.sendToNearby(maid, new StopMaidSoundPacket(maid.getId(), e.getKey()));
      }
    }
    s.recentSounds.clear();

    // Each hit restarts the silence from now rather than extending it, so 10 seconds at tick 1000
    // ends at tick 1200. The 20L keeps the product a long.
    s.silenceEndTick = now + ModConfig.CONFIG.silencesStickSilenceSeconds.get() * 20L;

    // 给女仆说话：黑色文字气泡 + 聊天消息
    String line = APOLOGY_MESSAGES[RANDOM.nextInt(APOLOGY_MESSAGES.length)];
    MaidChatBubbles.add(maid, TextChatBubbleData.type2(Component.literal(line).withColor(BLACK_COLOR)));
    MaidChatMessage.broadcast(maid, Component.literal(line), 400.0);
  }

  // ---------------- 3) cleanup ----------------

  @SubscribeEvent
  public static void onMaidTick(MaidTickEvent event) {
    EntityMaid maid = event.getMaid();
    if (maid.level().isClientSide()) return;

    ServerLevel level = (ServerLevel) maid.level();
    final long gameTime = level.getGameTime();
    // A dead maid's state is removed at once; maids that stop ticking are left to the periodic
    // sweep below.
    if (!maid.isAlive()) {
      STATES.remove(maid.getUUID());
      return;
    }

    // Runs on ticks divisible by 200, once for each maid that ticks at that time.
    if (gameTime % 200 == 0)
      MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
  }

  private static final class SilenceState {
    /**
     * A value of -1 means never silenced, since game time is not negative and isSilenced then
     * returns false.
     */
    long silenceEndTick = -1L;

    /**
     * Maps each recently played sound location to the last game time it was recorded. Playing the
     * same sound again overwrites its time.
     */
    final Map<ResourceLocation, Long> recentSounds = new ConcurrentHashMap<>();
  }
}
