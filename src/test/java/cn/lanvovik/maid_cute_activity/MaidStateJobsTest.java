/*
 * Checks state-driven animations, baubles, the wine-fox fur bed and fur drops, maid trains, chat
 * bubble and broadcast limits, pruning of stale stats, and the optional hunger mod link. Each test
 * builds a fresh World, adjusts ModConfig, spawns maids and acts as the owner. It then asserts on
 * the World's seen log of animations, sounds, bubbles, chat and packets, or on attributes, blocks,
 * items and stats. maidWithHeart and the fur helpers gather the setup that several tests share.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.JumDa5he.callresponse.compat.hunger.HungerData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.lance5057.butchercraft.workstations.hook.MeatHookBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import standin.World;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** C9 to C13: what maids do by themselves in their state, with baubles, on the fur bed, in a train, and the shared chat parts. */
class MaidStateJobsTest {
    /** A tame maid in front of the owner, her heart set the way a player sets it (/set heart while looking at her). */
    private static EntityMaid maidWithHeart(World w, int heart) {
        // She is spawned at x 2, in front of the owner, so lookAt picks her for the set command.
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
        // Heart 25 with health at 30% of max leads to animation 161 within 40 ticks. Dropping to
        // 10% switches her to 164 within 2 ticks.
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
        // A watch time of 0 seconds makes her react as soon as the weapon is held.
        ModConfig.CONFIG.afraidWeaponWatchSeconds.set(0);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        // A diamond sword held for 3 ticks must not scare her. An iron sword must.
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
        // Heart 25 must start the sad expression within 2 ticks.
        EntityMaid maid = maidWithHeart(w, 25);
        w.tick(2);
        assertTrue(MoreExpressionAnimClient.isMoreExpressionActive(maid));
    }

    @Test
    void shakeWaterInRainAndSoHotInDesert() {
        World w = new World();
        // Both chances are set to 100.0 so each weather reaction fires on the first tick it can.
        ModConfig.CONFIG.shakeWaterChance.set(100.0);
        ModConfig.CONFIG.sohotChance.set(100.0);
        EntityMaid wet = w.spawnMaid(2, 64, 0, true);
        // In vanilla's parameter order this is clear time 0, weather time 6000, raining, not
        // thundering.
        w.level.setWeatherParameters(0, 6000, true, false);
        w.tick();
        assertTrue(w.saw("anim 189 maid#" + wet.getId()));
        assertTrue(w.saw("bubble maid#" + wet.getId()));

        // The desert check uses a second World, with its own biome field, so the rain from the
        // first World plays no part.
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
        // Every other event that could claim the sitting maid in those 100 ticks is switched off,
        // leaving the tail bite as the only one at probability 1.0.
        ModConfig.CONFIG.hungerEventProbability.set(0.0);
        ModConfig.CONFIG.tailBiteEventProbability.set(1.0);
        ModConfig.CONFIG.yaowbEnabled.set(false);
        ModConfig.CONFIG.maidShowOffProbability.set(0.0);
        ModConfig.CONFIG.sleepRequestProbability.set(0.0);
        ModConfig.CONFIG.maidRequestPetHeadProbability.set(0.0);
        ModConfig.CONFIG.maidRequestHugProbability.set(0.0);
        ModConfig.CONFIG.maidRequestTailBrushProbability.set(0.0);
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
        // The meat hook hangs 3 blocks above the leashed maid at (4,64,3).
        w.level.setBlock(hook, new MeatHookBlock().defaultBlockState(), 3);
        EntityMaid hung = w.spawnMaid(4, 64, 3, true);
        hung.setLeashedTo(w.player, true);
        w.hold(ItemStack.EMPTY);
        // The empty-handed click on the hook must return false. A second maid spawned afterwards
        // must plead, with animation 154 and a bubble, within 20 ticks.
        assertFalse(w.rightClickBlock(hook));
        EntityMaid pleader = w.spawnMaid(1, 64, 0, true);
        w.tick(20);
        assertTrue(w.saw("anim 154 maid#" + pleader.getId()));
        assertTrue(w.saw("bubble maid#" + pleader.getId()));
    }

    @Test
    void wokenInRestTimeGetsGrumpy() {
        World w = new World();
        // The hit's own heart delta is 0, so the minus 1 below comes only from being woken.
        ModConfig.CONFIG.heartPlayerAttackDelta.set(0);
        EntityMaid maid = maidWithHeart(w, 80);
        // Day time 14000 is night, her rest time, and she is put to sleep in place before the hit.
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
        // Heart 50 lies in the 30 to 70 band, so a hit brings animation 136, the sound and the
        // scare.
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
        // An empty remainder from insertItem means the bell was accepted into bauble slot 0.
        assertTrue(maid.getMaidBauble().insertItem(0, new ItemStack(ModItems.WINE_FOX_ALLOY_BELL.get()), false).isEmpty());
        w.tick();
        // One tick doubles max health and attack damage and fills her health to the new maximum.
        assertEquals(health * 2, maid.getMaxHealth(), 1e-6);
        assertEquals(attack * 2, maid.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        assertEquals(maid.getMaxHealth(), maid.getHealth(), 1e-6);
        // 12 ticks of walking toward x 20 must make the bell ring.
        maid.getNavigation().moveTo(20, 64, 0, 0.6);
        w.tick(12);
        assertTrue(w.saw("sound maid_cute_activity:maid_bell"));
    }

    @Test
    void alloyBellStillDoublesHealthAfterSheIsReloaded() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        double health = maid.getMaxHealth();
        maid.getMaidBauble().insertItem(0, new ItemStack(ModItems.WINE_FOX_ALLOY_BELL.get()), false);
        w.tick();
        // Her chunk unloads and loads again: the same maid with the bell, without the transient modifiers.
        w.level.removeEntity(maid);
        EntityMaid loaded = new EntityMaid(w.level);
        loaded.setUUID(maid.getUUID());
        loaded.tame(w.player);
        loaded.setPos(2, 64, 0);
        // The bell is inserted before the entity is added, as it would be after loading. Expecting
        // exactly twice the first maid's base also shows the doubling is not applied twice.
        loaded.getMaidBauble().insertItem(0, new ItemStack(ModItems.WINE_FOX_ALLOY_BELL.get()), false);
        w.level.addFreshEntity(loaded);
        w.tick();
        assertEquals(health * 2, loaded.getMaxHealth(), 1e-6);
    }

    @Test
    void foxTotemGivesFoxForm() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        maid.getMaidBauble().insertItem(0, new ItemStack(ModItems.FOX_TOTEM.get()), false);
        w.tick();
        // The fox form follows the totem: on after the tick with it in slot 0, and off after the
        // tick once it is taken out.
        assertTrue(FoxTotemClient.isFoxForm(maid.getId()));
        maid.getMaidBauble().extractItem(0, 1, false);
        w.tick();
        assertFalse(FoxTotemClient.isFoxForm(maid.getId()));
    }

    @Test
    void scarfIsAcceptedAsBaubleButNotAnyItem() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        // A non-empty remainder for the iron sword means slot 1 refused it, while the scarf in
        // slot 0 was taken whole.
        assertTrue(maid.getMaidBauble().insertItem(0, new ItemStack(ModItems.WINE_FOX_SCARF.get()), false).isEmpty());
        assertFalse(maid.getMaidBauble().insertItem(1, new ItemStack(Items.IRON_SWORD), false).isEmpty());
        assertTrue(maid.getMaidBauble().containsItem(ModItems.WINE_FOX_SCARF.get()));
    }

    // --- C12 ---
    /** Wine-fox fur lying in the world. */
    private static int furOnGround(World w) {
        // Sums fur stack counts over a box of 100 by 100 blocks, from height 0 to 200, around the
        // origin.
        return w.level.getEntitiesOfClass(ItemEntity.class, new AABB(-50, 0, -50, 50, 200, 50),
                e -> e.getItem().is(ModItems.WINE_FOX_FUR.get())).stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    /** The fur bed placed by the player at (0,64,2): facing south, foot there and head at (0,64,3). */
    private static BlockPos placeFurBed(World w) {
        BlockPos foot = new BlockPos(0, 64, 2);
        w.hold(new ItemStack(ModItems.WINE_FOX_FUR_BED.get()));
        assertTrue(w.placeBlock(foot));
        return foot;
    }

    @Test
    void furBedPlacedAndBrokenAsTwoPartBed() {
        World w = new World();
        BlockPos foot = placeFurBed(w);
        // A bed facing south has its head one block south of its foot. Breaking the head must
        // clear both halves.
        BlockPos head = foot.south();
        assertEquals(BedPart.FOOT, w.level.getBlockState(foot).getValue(BedBlock.PART));
        assertEquals(BedPart.HEAD, w.level.getBlockState(head).getValue(BedBlock.PART));
        assertTrue(w.level.getBlockEntity(foot) instanceof WineFoxFurBedBlockEntity);
        w.breakBlock(head);
        assertTrue(w.level.getBlockState(head).isAir());
        assertTrue(w.level.getBlockState(foot).isAir());
    }

    @Test
    void furBedComfortOnItAndMoodDamageBesideIt() {
        World w = new World();
        BlockPos foot = placeFurBed(w);
        EntityMaid happy = w.spawnMaid(1, 64, 2, true);
        int favorability = happy.getFavorabilityManager().getFavorability();
        // The happy maid sleeps on the fur bed's foot. The sad one, at heart 10, sleeps at
        // (1,64,3), beside the head.
        happy.startSleeping(foot);
        EntityMaid sad = maidWithHeart(w, 10);
        float health = sad.getHealth();
        sad.startSleeping(foot.south().east());
        w.tick();
        // One tick gives the sleeper on the bed exactly plus 1 favorability and costs the sad maid
        // beside it some health.
        assertEquals(favorability + 1, happy.getFavorabilityManager().getFavorability());
        assertTrue(sad.getHealth() < health);
    }

    @Test
    void onlyFoxMaidDeathDropsFur() {
        World w = new World();
        EntityMaid plain = w.spawnMaid(2, 64, 0, true);
        // At health 1 a single hit kills each maid. The plain model adds no fur, and the wine_fox
        // model then drops exactly 2.
        plain.setHealth(1);
        w.attack(plain);
        assertEquals(0, furOnGround(w));
        EntityMaid fox = w.spawnMaid(2, 64, 0, true);
        fox.setModelId("touhou_little_maid:wine_fox");
        fox.setHealth(1);
        w.attack(fox);
        assertFalse(fox.isAlive());
        assertEquals(2, furOnGround(w));
    }

    @Test
    void tailBrushingDropsAtMostThreeFurPerDay() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.lookAt(maid);
        w.press(TailBrushAnimClient.getTailBrushKey());
        // Four brushings, each followed by a tick, leave only 3 fur, the daily cap.
        for (int i = 0; i < 4; i++) {
            w.rightClick(maid);
            w.tick();
        }
        assertEquals(3, furOnGround(w));
    }

    // --- C13 ---
    @Test
    void trainFollowsItsHeadInALine() {
        World w = new World();
        EntityMaid head = w.spawnMaid(2, 64, 0, true);
        EntityMaid second = w.spawnMaid(4, 64, 3, true);
        EntityMaid third = w.spawnMaid(6, 64, -3, true);
        w.lookAt(head);
        // The head is looked at when the train is switched on. The other two maids start off to
        // either side.
        w.command("set train on");
        head.getNavigation().moveTo(12, 64, 0, 0.6);
        w.tick(40);
        assertTrue(head.getX() > 5);
        // After 40 ticks each follower is 1 block, give or take 0.05, from the maid ahead of it.
        assertEquals(1.0, second.distanceTo(head), 0.05);
        assertEquals(1.0, third.distanceTo(second), 0.05);
        assertTrue(second.guiOpening && third.guiOpening);
        // The player moves 3 blocks behind the moved head so lookAt picks her again for switching
        // the train off.
        w.player.setPos(head.getX() - 3, 64, head.getZ());
        w.lookAt(head);
        w.command("set train off");
        assertFalse(second.guiOpening || third.guiOpening);
    }

    @Test
    void bubblesCappedAndLinesReachOnlyPlayersInRange() {
        World w = new World();
        // A limit of 1 lets only one bubble stay, although the two brushings below each give a
        // line.
        ModConfig.CONFIG.maidBubbleLimit.set(1);
        ServerPlayer far = new ServerPlayer(w.server, w.level, "Far");
        far.setPos(40, 64, 0);
        w.server.getPlayerList().placeNewPlayer(far);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.lookAt(maid);
        w.press(TailBrushAnimClient.getTailBrushKey());
        w.rightClick(maid);
        w.rightClick(maid);
        assertEquals(1, maid.getChatBubbleManager().getChatBubbleDataCollection().size());
        // The line reaches the owner's chat but not the player 40 blocks away.
        assertTrue(w.saw("chat to Owner: <EntityMaid>"));
        assertFalse(w.saw("chat to Far:"));
    }

    @Test
    void noMaidLinesInChatWhenBroadcastOff() {
        World w = new World();
        // With broadcast off, the bubble still shows but no chat line reaches the owner.
        ModConfig.CONFIG.maidChatBroadcastEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.lookAt(maid);
        w.press(TailBrushAnimClient.getTailBrushKey());
        w.rightClick(maid);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertFalse(w.saw("chat to Owner: <EntityMaid>"));
    }

    @Test
    void staleMaidStateIsPruned() {
        World w = new World();
        EntityMaid gone = maidWithHeart(w, 50);
        // A second maid stays loaded while the first is discarded. 200 ticks later the first
        // maid's entry is gone.
        w.spawnMaid(-2, 64, 0, true);
        assertNotNull(MaidStatsHandler.getStats(gone));
        gone.discard();
        w.tick(200);
        assertNull(MaidStatsHandler.getStats(gone));
    }

    @Test
    void loveLoatheHungerReadOnlyWhenThatModIsPresent() throws Exception {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        w.lookAt(maid);
        w.command("set food 50");
        HungerData.set(maid, 77);
        w.tick();
        // The mod is not present, so the tick ignores the stored 77, and food decays from 50 to
        // 49.
        assertEquals(49, MaidStatsHandler.getStats(maid).food);
        Field loaded = LoveLoatheCompat.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // The container is added to ModList before the cached flag is cleared with null, so the
        // next tick reads the hunger value, 77, as food.
        ModList.get().add(new ModContainer(LoveLoatheCompat.MOD_ID));
        loaded.set(null, null);
        try {
            w.tick();
            assertEquals(77, MaidStatsHandler.getStats(maid).food);
        } finally {
            // The flag is set back to FALSE even when the assert inside the try fails.
            loaded.set(null, Boolean.FALSE);
        }
    }
}
