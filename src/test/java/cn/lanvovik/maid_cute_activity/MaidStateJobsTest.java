package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.lance5057.butchercraft.workstations.hook.MeatHookBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import org.junit.jupiter.api.Test;
import standin.World;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** C9 to C13: what maids do by themselves in their state, with baubles, on the fur bed, in a train, and the shared chat parts. */
class MaidStateJobsTest {
    /** A tame maid in front of the owner, her heart set the way a player sets it (/set heart while looking at her). */
    private static EntityMaid maidWithHeart(World w, int heart) {
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        w.lookAt(maid);
        w.command("set heart " + heart);
        return maid;
    }

    // --- C9 ---
    @Test
    void lostThenRaomingAtLowHealth() {
        World w = new World();
        EntityMaid maid = maidWithHeart(w, 25);
        maid.setHealth(maid.getMaxHealth() * 0.3F);
        w.tick(40);
        assertTrue(w.saw("anim 161 maid#" + maid.getId()));
        maid.setHealth(maid.getMaxHealth() * 0.1F);
        w.tick(2);
        assertEquals(164, maid.animationId);
        assertTrue(w.saw("anim 164 maid#" + maid.getId()));
    }

    @Test
    void afraidOfSwordButNotDiamondSword() {
        World w = new World();
        ModConfig.CONFIG.afraidWeaponWatchSeconds.set(0);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        w.hold(new ItemStack(Items.DIAMOND_SWORD));
        w.tick(3);
        assertFalse(AfraidWeaponAnimClient.isAfraidWeaponActive(maid));
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.tick(3);
        assertTrue(AfraidWeaponAnimClient.isAfraidWeaponActive(maid));
    }

    @Test
    void sadExpressionAtLowHeart() {
        World w = new World();
        EntityMaid maid = maidWithHeart(w, 25);
        w.tick(2);
        assertTrue(MoreExpressionAnimClient.isMoreExpressionActive(maid));
    }

    @Test
    void shakeWaterInRainAndSoHotInDesert() {
        World w = new World();
        ModConfig.CONFIG.shakeWaterChance.set(100.0);
        ModConfig.CONFIG.sohotChance.set(100.0);
        EntityMaid wet = w.spawnMaid(2, 64, 0, true);
        w.level.setWeatherParameters(0, 6000, true, false);
        w.tick();
        assertTrue(w.saw("anim 189 maid#" + wet.getId()));
        assertTrue(w.saw("bubble maid#" + wet.getId()));

        World d = new World();
        ModConfig.CONFIG.sohotChance.set(100.0);
        d.level.biome = Biome.DESERT;
        EntityMaid hot = d.spawnMaid(2, 64, 0, true);
        d.tick();
        assertTrue(d.saw("anim 190 maid#" + hot.getId()));
    }

    @Test
    void tailBiteWhileSitting() {
        World w = new World();
        ModConfig.CONFIG.hungerEventProbability.set(0.0);
        ModConfig.CONFIG.tailBiteEventProbability.set(1.0);
        ModConfig.CONFIG.askFoodProbability.set(0.0);
        ModConfig.CONFIG.snackCabinetProbability.set(0.0);
        ModConfig.CONFIG.selfEatEnabled.set(false);
        ModConfig.CONFIG.selfRelianceEnabled.set(false);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        w.lookAt(maid);
        w.command("set food 20");
        maid.setInSittingPose(true);
        w.tick(100);
        assertTrue(w.saw("anim 113 maid#" + maid.getId()));
    }

    // --- C10 ---
    @Test
    void mercyPleaWhenAnotherMaidIsHung() {
        World w = new World();
        BlockPos hook = new BlockPos(4, 67, 4);
        w.level.setBlock(hook, new MeatHookBlock().defaultBlockState(), 3);
        EntityMaid hung = w.spawnMaid(4, 64, 3, true);
        hung.setLeashedTo(w.player, true);
        w.hold(ItemStack.EMPTY);
        assertFalse(w.rightClickBlock(hook));
        EntityMaid pleader = w.spawnMaid(1, 64, 0, true);
        w.tick(20);
        assertTrue(w.saw("anim 154 maid#" + pleader.getId()));
        assertTrue(w.saw("bubble maid#" + pleader.getId()));
    }

    @Test
    void wokenInRestTimeGetsGrumpy() {
        World w = new World();
        ModConfig.CONFIG.heartPlayerAttackDelta.set(0);
        EntityMaid maid = maidWithHeart(w, 80);
        w.level.setDayTime(14000);
        maid.startSleeping(new BlockPos(2, 64, 0));
        w.tick();
        int heart = MaidStatsHandler.getStats(maid).heart;
        w.attack(maid);
        w.tick();
        assertTrue(w.saw("anim 174 maid#" + maid.getId()));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertEquals(heart - 1, MaidStatsHandler.getStats(maid).heart);
    }

    @Test
    void laowuPoseAndScareWhenHit() {
        World w = new World();
        EntityMaid maid = maidWithHeart(w, 50);
        w.attack(maid);
        w.tick();
        assertTrue(w.saw("anim 136 maid#" + maid.getId()));
        assertTrue(w.saw("sound maid_cute_activity:maid_haiqi"));
        assertTrue(ScareAnimClient.isScareActive(maid));
    }

    @Test
    void noLaowuPoseWhenSwitchedOff() {
        World w = new World();
        ModConfig.CONFIG.laowuPoseEnabled.set(false);
        EntityMaid maid = maidWithHeart(w, 50);
        w.attack(maid);
        w.tick();
        assertFalse(w.saw("anim 136 maid#" + maid.getId()));
    }

    // --- C11 ---
    @Test
    void alloyBellDoublesHealthAndAttackAndRingsWhileWalking() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        double health = maid.getMaxHealth();
        double attack = maid.getAttributeValue(Attributes.ATTACK_DAMAGE);
        assertTrue(maid.getMaidBauble().insertItem(0, new ItemStack(ModItems.WINE_FOX_ALLOY_BELL.get()), false).isEmpty());
        w.tick();
        assertEquals(health * 2, maid.getMaxHealth(), 1e-6);
        assertEquals(attack * 2, maid.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        assertEquals(maid.getMaxHealth(), maid.getHealth(), 1e-6);
        maid.getNavigation().moveTo(20, 64, 0, 0.6);
        w.tick(12);
        assertTrue(w.saw("sound maid_cute_activity:maid_bell"));
    }

    @Test
    void foxTotemGivesFoxForm() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        maid.getMaidBauble().insertItem(0, new ItemStack(ModItems.FOX_TOTEM.get()), false);
        w.tick();
        assertTrue(FoxTotemClient.isFoxForm(maid.getId()));
        maid.getMaidBauble().extractItem(0, 1, false);
        w.tick();
        assertFalse(FoxTotemClient.isFoxForm(maid.getId()));
    }

    @Test
    void scarfIsAcceptedAsBaubleButNotAnyItem() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        assertTrue(maid.getMaidBauble().insertItem(0, new ItemStack(ModItems.WINE_FOX_SCARF.get()), false).isEmpty());
        assertFalse(maid.getMaidBauble().insertItem(1, new ItemStack(Items.IRON_SWORD), false).isEmpty());
        assertTrue(maid.getMaidBauble().containsItem(ModItems.WINE_FOX_SCARF.get()));
    }
}
