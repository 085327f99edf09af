/*
 * Gives maids that wear the alloy bell in their bauble slots doubled max health and attack, and
 * rings the bell when they move or are hurt. Each server tick checks the baubles and adds or
 * removes two transient attribute modifiers. It records the maid in APPLIED, and removal relies on
 * that set. The sound plays from the maid on the server, every 12 game ticks while navigating or
 * swimming, and once per damage event.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * 合金铃铛（WINE_FOX_ALLOY_BELL）：佩戴在女仆饰品栏中时生效。
 * <ul>
 *   <li>最大生命值与攻击力翻倍（临时属性修饰符，取下时移除）</li>
 *   <li>女仆走动/游动时周期性播放 {@link ModSounds#MAID_BELL} 铃铛声</li>
 *   <li>女仆受到伤害时播放 {@link ModSounds#MAID_BELL} 铃铛声</li>
 * </ul>
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class AlloyBellHandler {

    /**
     * Fixed ids let the code find and remove its own modifiers without touching other modifiers on
     * the same attributes.
     */
    private static final ResourceLocation HP_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("maid_cute_activity",
            "alloy_bell_hp");
    private static final ResourceLocation ATK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("maid_cute_activity",
            "alloy_bell_attack");
    // ADD_MULTIPLIED_BASE 下 +1.0 即翻倍
    private static final double DOUBLE_AMOUNT = 1.0;
    /**
     * 12 ticks is 0.6 s at 20 ticks per second. The test uses level game time, so all moving maids
     * with the bell ring on the same ticks.
     */
    private static final int BELL_LOOP_INTERVAL_TICKS = 12;
    // 已施加属性修饰符的女仆
    private static final Set<UUID> APPLIED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private AlloyBellHandler() {
    }

    private static boolean hasAlloyBell(EntityMaid maid) {
        return maid.getMaidBauble().containsItem(ModItems.WINE_FOX_ALLOY_BELL.get());
    }

    // ===== 每 tick：属性修饰符 + 周期铃铛声（走动/游动） =====

    /**
     * 按是否佩戴铃铛施加或移除属性修饰符；
     * 女仆走动或游动时周期性触发 {@link ModSounds#MAID_BELL} 铃铛声（每 0.6s 一次）。
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;
        // A dead maid only leaves the set; its modifiers are not removed here.
        if (!maid.isAlive()) {
            APPLIED.remove(maid.getUUID());
            return;
        }

        // Checked in both directions every tick, so equipping or removing the bell takes effect
        // within one tick.
        boolean equipped = hasAlloyBell(maid);
        if (equipped) {
            applyModifiers(maid);
        } else {
            removeModifiers(maid);
        }

        if (equipped && isWalkingOrSwimming(maid)) {
            ServerLevel level = (ServerLevel) maid.level();
            long gameTime = level.getGameTime();
            if (gameTime % BELL_LOOP_INTERVAL_TICKS == 0) {
                maid.playSound(ModSounds.MAID_BELL.get(), 1.0F, 1.0F);
            }
        }
    }

    // ===== 受伤触发铃铛声 =====

    /**
     * 佩戴铃铛的女仆受伤时播放 {@link ModSounds#MAID_BELL} 铃铛声。
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // Rings for any damage source, in the Pre phase, and only on the server.
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        if (!maid.isAlive()) return;
        if (!hasAlloyBell(maid)) return;

        maid.playSound(ModSounds.MAID_BELL.get(), 1.0F, 1.0F);
    }

    // ===== 工具 =====

    private static boolean isWalkingOrSwimming(EntityMaid maid) {
        // Moving means swimming or following a navigation path; being pushed without a path does
        // not ring.
        if (maid.isVisuallySwimming()) return true;
        return maid.getNavigation().isInProgress();
    }

    private static void applyModifiers(EntityMaid maid) {
        AttributeInstance hp = maid.getAttribute(Attributes.MAX_HEALTH);
        // A maid already recorded returns early while its health modifier is still present. If
        // that modifier is gone, the steps below run again.
        if (APPLIED.contains(maid.getUUID()) && (hp == null || hp.getModifier(HP_MODIFIER_ID) != null)) return;
        if (hp != null && hp.getModifier(HP_MODIFIER_ID) == null) {
            // ADD_MULTIPLIED_BASE adds the base value times the amount, so a base of 20 health
            // with amount 1.0 becomes 40.
            hp.addTransientModifier(new AttributeModifier(HP_MODIFIER_ID, DOUBLE_AMOUNT,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        AttributeInstance atk = maid.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null && atk.getModifier(ATK_MODIFIER_ID) == null) {
            atk.addTransientModifier(new AttributeModifier(ATK_MODIFIER_ID, DOUBLE_AMOUNT,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // Health is filled to the new maximum each time this part runs, so a maid at 10 of 20 ends
        // at 40 of 40 on equipping.
        maid.setHealth(maid.getMaxHealth());
        APPLIED.add(maid.getUUID());
    }

    private static void removeModifiers(EntityMaid maid) {
        // Maids never recorded are skipped, so a maid without the bell costs one set lookup per
        // tick.
        if (!APPLIED.contains(maid.getUUID())) return;
        AttributeInstance hp = maid.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.removeModifier(HP_MODIFIER_ID);
        }
        AttributeInstance atk = maid.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) {
            atk.removeModifier(ATK_MODIFIER_ID);
        }
        APPLIED.remove(maid.getUUID());
    }
}
