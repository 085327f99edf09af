/*
 * Checks the maid stats, companion, sleep-with-you, begging, flee and escape, and cake behaviours.
 * Each test runs a fresh World, acts as the owner (look, command, key press, right-click, attack),
 * ticks, then asserts on MaidStatsHandler stats, positions, animation ids and the World's seen
 * log. Stats are set the way a player sets them, through set, which needs the maid to be looked at
 * first. tickUntil lets tests wait for a state without tying them to one exact tick.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.World;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** C3 to C8: what maids do by themselves (stats, companion, sleep with you, beg food, flee and escape, cake jobs). */
class MaidLifeJobsTest {
    private static MaidStatsHandler.MaidStats stats(EntityMaid maid) {
        // Uses getStats, which staleness tests expect to return null once a maid's entry is
        // pruned.
        return MaidStatsHandler.getStats(maid);
    }

    /** The owner sets a stat of the maid he looks at with /set. */
    private static void set(World w, EntityMaid maid, String stat, int value) {
        // The command acts on the maid being looked at, so lookAt must come before it.
        w.lookAt(maid);
        w.command("set " + stat + " " + value);
    }

    private static boolean tickUntil(World w, int max, BooleanSupplier done) {
        // The condition is tested before each tick and once more after the last one. It returns
        // true as soon as it holds, so max 200 means at most 200 ticks and 201 tests.
        for (int i = 0; i < max; i++) {
            if (done.getAsBoolean()) return true;
            w.tick();
        }
        return done.getAsBoolean();
    }

    // ---- C3 maid stats ----

    @Test
    void statsDriftWithOwnerDistanceAndState() {
        World w = new World();
        EntityMaid near = w.spawnMaid(2, 64, 0, true);
        EntityMaid farWorking = w.spawnMaid(30, 64, 0, true);
        farWorking.setTask(TaskManager.findTask(TaskAttack.UID).orElseThrow());
        w.tick();
        // Both maids start from 50, so a single tick shows each drift as exactly plus or minus 1.
        assertEquals(51, stats(near).heart);     // owner near
        assertEquals(51, stats(near).sleep);     // idle rests
        assertEquals(49, stats(near).food);      // food decays
        assertEquals(49, stats(farWorking).heart); // work tires, no owner bonus
        assertEquals(49, stats(farWorking).sleep);
    }

    @Test
    void statsAreSavedAndLoadedWithHer() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        w.spawnMaid(-2, 64, 0, true);
        set(w, maid, "heart", 90);
        // The 200 ticks before removal let her heart of 90 be written into her persistent data.
        w.tick(200);
        // She is unloaded; the stats map forgets her at the next cleanup, then she is loaded again.
        w.level.removeEntity(maid);
        w.tick(200);
        // 200 more ticks after removal pass a cleanup, so her map entry is gone.
        assertNull(stats(maid));
        EntityMaid loaded = new EntityMaid(w.level);
        loaded.setUUID(maid.getUUID());
        // The new entity gets her UUID and her persistent data, so the stats saved there are what
        // it must load.
        loaded.getPersistentData().merge(maid.getPersistentData());
        loaded.tame(w.player);
        loaded.setPos(2, 64, 0);
        w.level.addFreshEntity(loaded);
        w.tick();
        // At least 90, not exactly, because the tick after loading may already add drift such as
        // the owner-near bonus.
        assertTrue(stats(loaded).heart >= 90, "heart " + stats(loaded).heart);
    }

    @Test
    void ownersHitLowersHeart() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.tick();
        int heart = stats(maid).heart;
        w.attack(maid);
        // The expected value is taken from the config, so the test follows any
        // heartPlayerAttackDelta.
        assertEquals(heart + ModConfig.CONFIG.heartPlayerAttackDelta.get(), stats(maid).heart);
    }

    @Test
    void statsSwitchedOffHitChangesNothing() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.tick();
        // Stats are switched off only after the first tick, so her entry exists. Neither the hit
        // nor 5 ticks may then change heart.
        ModConfig.CONFIG.maidStatsEnabled.set(false);
        int heart = stats(maid).heart;
        w.attack(maid);
        w.tick(5);
        assertEquals(heart, stats(maid).heart);
    }

    @Test
    void eatingChangesFoodAndHeartWithLine() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        set(w, maid, "food", 10);
        set(w, maid, "heart", 40);
        // Bread in main inventory slot 0 is eaten within one tick, leaving 2.
        maid.getMaidInv().setStackInSlot(0, new ItemStack(Items.BREAD, 3));
        // The log is cleared so the bubble asserted below must come from this eating.
        w.seen.clear();
        w.tick();
        assertEquals(2, maid.getMaidInv().getStackInSlot(0).getCount());
        // bread is not her temptation food: normal deltas, then this tick's drift (owner near +1 heart, food still low -1 heart, decay -1 food)
        assertEquals(40 + ModConfig.CONFIG.heartNormalFoodDelta.get() + 1 + ModConfig.CONFIG.heartFoodLowDelta.get(), stats(maid).heart);
        assertEquals(10 + ModConfig.CONFIG.foodNormalFoodDelta.get() - 1, stats(maid).food);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
    }

    @Test
    void pettingBrushingAndHuggingAddHeartWithCooldowns() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.tick();
        int heart = stats(maid).heart;
        w.lookAt(maid);
        w.press(PetHeadAnimClient.getPetHeadKey());
        // Each action adds 2. The repeated pet adds nothing during its cooldown, while the hug,
        // with its own cooldown, still adds 2.
        assertEquals(heart + 2, stats(maid).heart);
        w.press(PetHeadAnimClient.getPetHeadKey()); // within the 60 s cooldown
        assertEquals(heart + 2, stats(maid).heart);
        w.press(HugAnimClient.getHugKey());
        assertEquals(heart + 4, stats(maid).heart);
        w.press(TailBrushAnimClient.getTailBrushKey());
        // The tail-brush key only arms the brush. The right-click on her does the brushing that
        // brings the total to plus 6.
        w.rightClick(maid);
        assertEquals(heart + 6, stats(maid).heart);
    }

    // ---- C4 companion ----

    @Test
    void companionWalksToOwnerSitsAndFleesWhenHit() {
        World w = new World();
        ModConfig.CONFIG.companionTriggerProbability.set(1.0);
        // Sleep-with-you is disabled so it cannot start instead of the companion at heart 80.
        ModConfig.CONFIG.sleepWithYouEnabled.set(false);
        EntityMaid maid = w.spawnMaid(4, 64, 0, true);
        set(w, maid, "heart", 80);
        int favorability = maid.getFavorabilityManager().getFavorability();
        // Waits up to 200 ticks for her to sit. She must then be within 2 blocks with favorability
        // up by exactly 2.
        assertTrue(tickUntil(w, 200, maid::isMaidInSittingPose));
        assertTrue(maid.distanceTo(w.player) <= 2.0);
        assertEquals(favorability + 2, maid.getFavorabilityManager().getFavorability());
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(w.saw("particle heart maid#" + maid.getId()));
        // The log is cleared so the bubble asserted after the hit is a new one.
        w.seen.clear();
        w.attack(maid);
        assertFalse(maid.isMaidInSittingPose());
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.tick(100);
        assertTrue(maid.distanceTo(w.player) > 5.0, "distance " + maid.distanceTo(w.player));
    }

    @Test
    void companionSwitchedOffStaysAway() {
        World w = new World();
        ModConfig.CONFIG.companionTriggerProbability.set(1.0);
        ModConfig.CONFIG.sleepWithYouEnabled.set(false);
        // The switch wins over a trigger probability of 1.0. She must neither sit nor come within
        // 3.5 blocks in 100 ticks.
        ModConfig.CONFIG.companionEnabled.set(false);
        EntityMaid maid = w.spawnMaid(4, 64, 0, true);
        set(w, maid, "heart", 80);
        w.tick(100);
        assertFalse(maid.isMaidInSittingPose());
        assertTrue(maid.distanceTo(w.player) > 3.5);
    }

    // ---- C5 sleep with you ----

    @Test
    void sleepWithYouLiesBesideOwnerAndFleesWhenHit() {
        World w = new World();
        ModConfig.CONFIG.sleepWithYouTriggerProbability.set(1.0);
        ModConfig.CONFIG.companionEnabled.set(false);
        EntityMaid maid = w.spawnMaid(4, 64, 0, true);
        set(w, maid, "heart", 80);
        set(w, maid, "sleep", 30); // below the boundary: ids 144 to 147
        // Waits for any id from 144 to 151, then requires the narrower 144 to 147. A maid in the
        // wrong band fails the second assert instead of timing out.
        assertTrue(tickUntil(w, 200, () -> maid.animationId >= 144 && maid.animationId <= 151));
        assertTrue(maid.animationId >= 144 && maid.animationId <= 147, "id " + maid.animationId);
        assertTrue(w.saw("anim " + maid.animationId + " maid#" + maid.getId()));
        assertTrue(maid.distanceTo(w.player) <= 2.0);
        w.seen.clear();
        w.attack(maid);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.tick(100);
        assertTrue(maid.distanceTo(w.player) > 5.0, "distance " + maid.distanceTo(w.player));
    }

    // ---- C6 beg for food ----

    @Test
    void begsWhileOwnerHoldsFoodAndStopsWhenPutAway() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(5, 64, 0, true);
        set(w, maid, "food", 10);
        // With food 10 and bread in the player's hand, begging starts within 3 ticks. Putting the
        // bread away ends it within 3 more.
        w.hold(new ItemStack(Items.BREAD));
        w.tick(3);
        assertTrue(maid.isBegging());
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.hold(ItemStack.EMPTY);
        w.tick(3);
        assertFalse(maid.isBegging());
    }

    @Test
    void noBeggingForWrongItem() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(5, 64, 0, true);
        set(w, maid, "food", 10);
        // Coal does not start begging, even over 20 ticks at food 10.
        w.hold(new ItemStack(Items.COAL));
        w.tick(20);
        assertFalse(maid.isBegging());
    }

    // ---- C7 flee and escape ----

    @Test
    void fleesAtLowHeart() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(3, 64, 0, true);
        set(w, maid, "heart", 10);
        // Heart 10 starts the flee within 3 ticks, with a bubble and a scare packet to the client.
        // 100 ticks later she is more than 8 blocks away.
        w.tick(3);
        assertTrue(FleeHandler.isFleeActive(maid));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(w.saw("packet maid_cute_activity:scare -> client"));
        w.tick(100);
        assertTrue(maid.distanceTo(w.player) > 8.0, "distance " + maid.distanceTo(w.player));
    }

    @Test
    void escapesAfterRepeatedHitsByOwner() {
        World w = new World();
        // Flee is off so the low heart cannot make her run. Only the escape after repeated hits is
        // tested.
        ModConfig.CONFIG.fleeEnabled.set(false);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 20); // below the escape threshold, under the laowu pose range
        w.tick();
        // Four owner hits, each followed by a tick, reach the escape.
        for (int i = 0; i < 4; i++) {
            w.attack(maid);
            w.tick();
        }
        assertTrue(EscapeAttackHandler.isEscapeAttackActive(maid));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.tick(100);
        assertTrue(maid.distanceTo(w.player) > 8.0, "distance " + maid.distanceTo(w.player));
    }

    @Test
    void hitsByAnotherPlayerDoNotMakeHerEscape() {
        World w = new World();
        ModConfig.CONFIG.fleeEnabled.set(false);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 20);
        ServerPlayer stranger = new ServerPlayer(w.server, w.level, "Stranger");
        stranger.setPos(4, 64, 0);
        w.server.getPlayerList().placeNewPlayer(stranger);
        w.tick();
        for (int i = 0; i < 4; i++) {
            // The damage source names the stranger as attacker. The same four hits as in the owner
            // test must not start the escape.
            maid.hurt(w.level.damageSources().playerAttack(stranger), 1.0F); // the stranger's attack
            w.tick();
        }
        assertFalse(EscapeAttackHandler.isEscapeAttackActive(maid));
    }

    // ---- C8 cakes ----

    @Test
    void spotsCakeLovesItAndCirclesTail() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(5, 64, 0, true);
        // The cake sits one block from her, so 40 ticks are enough to spot it, react with love and
        // start the tail circle.
        w.level.setBlockAndUpdate(new BlockPos(6, 64, 0), Blocks.CAKE.defaultBlockState());
        w.tick(40);
        assertTrue(w.seen.stream().anyMatch(l -> l.startsWith("bubble maid#" + maid.getId() + ": ")
                && (l.contains("蛋糕get") || l.contains("发现蛋糕") || l.contains("我的蛋糕"))));       // food guard: cake spotted
        assertTrue(w.saw("sound maid_cute_activity:maid_cake"));                                         // love cake
        assertTrue(w.saw("particle heart maid#" + maid.getId()));
        assertTrue(w.saw("packet maid_cute_activity:circlewb -> client"));                             // tail circle
        assertTrue(CirclewbAnimClient.isCirclewbActive(maid));
    }

    @Test
    void biteOfCakeMakesWildMaidChaseTheEater() {
        World w = new World();
        EntityMaid wild = w.spawnMaid(6, 64, 0, false);
        EntityMaid fond = w.spawnMaid(-6, 64, 0, true); // tame, heart 50: not below the guard threshold
        BlockPos cake = new BlockPos(1, 64, 1);
        w.level.setBlockAndUpdate(cake, Blocks.CAKE.defaultBlockState());
        w.tick();
        // Food level 10 leaves the player hungry, which vanilla needs before a cake can be eaten.
        w.player.getFoodData().setFoodLevel(10);
        float health = w.player.getHealth();
        w.rightClickBlock(cake);
        // Waits up to 100 ticks for the player to be hurt. That is the wild maid chasing and
        // hitting the eater.
        assertTrue(tickUntil(w, 100, () -> w.player.getHealth() < health));
        assertTrue(w.saw("anim 135 maid#" + wild.getId()));
        assertTrue(w.saw("sound maid_cute_activity:maid_haiqi"));
        assertTrue(w.seen.stream().anyMatch(l -> l.startsWith("bubble maid#" + wild.getId() + ": ") && l.contains("蛋糕")));
        // The tame maid at heart 50 must not play the same animation.
        assertFalse(w.saw("anim 135 maid#" + fond.getId()));
    }

    @Test
    void unknownCakeBlockInConfigFallsBackToCake() {
        World w = new World();
        // Both cake settings name a block id that does not exist.
        ModConfig.CONFIG.loveCakeCakeBlock.set("minecraft:no_such_cake");
        ModConfig.CONFIG.tailCircleCakeBlock.set("minecraft:no_such_cake");
        EntityMaid maid = w.spawnMaid(5, 64, 0, true);
        w.tick(40); // no cake anywhere: only air around her
        assertFalse(w.saw("sound maid_cute_activity:maid_cake"));
        assertFalse(CirclewbAnimClient.isCirclewbActive(maid));
        w.level.setBlockAndUpdate(new BlockPos(6, 64, 0), Blocks.CAKE.defaultBlockState());
        w.tick(40);
        // Once a vanilla cake is placed, both reactions happen, so the unknown ids fell back to
        // the cake block.
        assertTrue(w.saw("sound maid_cute_activity:maid_cake"));
        assertTrue(CirclewbAnimClient.isCirclewbActive(maid));
    }
}
