/*
 * Drives the maids' own eating, resting and survival behaviour through a ticked World and checks
 * the effects by reading stats from MaidStatsHandler, positions, inventories, health and the
 * World's log of seen lines (saw and seen). Each test builds a fresh World, sets ModConfig values,
 * spawns maids, then advances time with tick or tickToCheck before asserting. Tests of the
 * 5-second checks use calmWorld, so that events gated by their own probabilities stay at zero and
 * cannot take over the maid. The heart, killByPlayer, vanillaDrops and backpackCount helpers keep
 * the assertions short.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBed;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityPicnicMat;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntitySnackCabinet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.World;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** C2, second half: what maids do by themselves to eat, rest and survive (LonelinessHandler). */
class LonelinessSurvivalTest {

    /** Ticks until the next 5-second check (gameTime % 100 == 0) has run. */
    private static void tickToCheck(World w) {
        // The do-while always ticks at least once. If game time is already a multiple of 100, it
        // runs a full 100 ticks to the next check instead of returning at once. From game time 37
        // it stops after 63 ticks.
        do {
            w.tick();
        } while (w.level.getGameTime() % 100 != 0);
    }

    /** A new World where the random cleanwb, show-off, companion and sleep-with-you (which hold these events back or move her) stay off. */
    private static World calmWorld() {
        World w = new World();
        // The probabilities are zeroed after the World is built and before any maid is spawned, so
        // no maid sees their default values.
        ModConfig.CONFIG.cleanwbProbability.set(0.0);
        ModConfig.CONFIG.sleepWithYouTriggerProbability.set(0.0);
        ModConfig.CONFIG.companionTriggerProbability.set(0.0);
        ModConfig.CONFIG.maidShowOffProbability.set(0.0);
        return w;
    }

    private static int heart(EntityMaid maid) {
        // Reads through getOrCreateStats, not getStats, so the lookup is the creating one even
        // before her first tick.
        return MaidStatsHandler.getOrCreateStats(maid).heart;
    }

    private static void killByPlayer(World w, EntityMaid maid) {
        // Stops as soon as she is dead. The cap of 100 hits keeps the loop finite if the damage
        // never kills her.
        for (int i = 0; i < 100 && maid.isAlive(); i++) w.attack(maid);
    }

    /** Items lying around the maid, other than this mod's own (her bell drops by another job). */
    private static List<String> vanillaDrops(World w, EntityMaid maid) {
        // Collects item entities in her block box grown by 2 each way. It keeps only ids with the
        // minecraft: prefix and sorts them, so drop order does not matter: configured poppy, bread
        // come back as bread, poppy.
        return w.level.getEntitiesOfClass(ItemEntity.class, new AABB(maid.blockPosition()).inflate(2)).stream()
                .map(e -> e.getItem().getItem().toString()).filter(id -> id.startsWith("minecraft:")).sorted().toList();
    }

    @Test
    void darknessLowersHeart() {
        World w = calmWorld();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // The light is set at her eye block, which is where the darkness check is expected to read
        // it.
        BlockPos eyes = BlockPos.containing(maid.getX(), maid.getEyeY(), maid.getZ());
        // Sky light 0 and block light 2 make her eye position dark from both sources.
        w.level.getLightEngine().setLight(LightLayer.SKY, eyes, 0);
        w.level.getLightEngine().setLight(LightLayer.BLOCK, eyes, 2);
        // After 99 ticks the next tick is game time 100, the first check. Reading heart just
        // before and just after it isolates that one tick's change, expected to be exactly minus
        // 2.
        w.tick(99);
        int before = heart(maid);
        w.tick();
        assertEquals(before - 2, heart(maid));
        assertTrue(w.seen.stream().anyMatch(l -> l.startsWith("bubble maid#" + maid.getId()) && l.contains("黑")));
    }

    @Test
    void otherTamedMaidNearCheersHerUp() {
        World w = new World();
        // Uses a delta of 10 so the other tame maid's effect stands out. The assertion uses at
        // least, because the same tick may add other heart drift on top.
        ModConfig.CONFIG.heartOtherTamedMaidDelta.set(10);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.spawnMaid(3, 64, 0, true);
        w.tick(99);
        int before = heart(maid);
        w.tick();
        assertTrue(heart(maid) >= before + 10);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
    }

    @Test
    void wildMaidsFight() {
        World w = new World();
        EntityMaid a = w.spawnMaid(20, 64, 0, false);
        EntityMaid b = w.spawnMaid(25, 64, 0, false);
        float health = b.getHealth();
        // The two wild maids start 5 blocks apart. 160 ticks give them time to close in and land a
        // hit.
        w.tick(160);
        assertTrue(b.getHealth() < health);
        // Either maid may be the one that starts the fight, so both targets are accepted.
        assertTrue(a.getTarget() == b || b.getTarget() == a);
    }

    @Test
    void wildMaidFightSwitchedOff() {
        World w = new World();
        ModConfig.CONFIG.wildMaidFunEnabled.set(false);
        EntityMaid a = w.spawnMaid(20, 64, 0, false);
        EntityMaid b = w.spawnMaid(22, 64, 0, false);
        float health = b.getHealth();
        // With the option off, neither wild maid may lose any health in the same 160 ticks.
        w.tick(160);
        assertEquals(health, b.getHealth());
        assertEquals(health, a.getHealth());
    }

    @Test
    void wildMaidHitsBack() {
        World w = new World();
        EntityMaid wild = w.spawnMaid(2, 64, 0, false);
        // A single hit from the player must make her target the player at once, before any tick.
        w.attack(wild);
        assertEquals(w.player, wild.getTarget());
        float health = w.player.getHealth();
        w.tick(30);
        assertTrue(w.player.getHealth() < health);
    }

    @Test
    void fightArenaUnderFightOn() {
        World w = new World();
        EntityMaid a = w.spawnMaid(2, 64, 0, true);
        EntityMaid b = w.spawnMaid(4, 64, 0, true);
        // Both maids are tame, so the damage within 40 ticks can only come from the arena mode. It
        // is switched off again at the end, but only if the asserts before it pass.
        w.command("fight on");
        w.tick(40);
        assertTrue(a.getHealth() < a.getMaxHealth());
        assertTrue(b.getHealth() < b.getMaxHealth());
        w.command("fight off");
    }

    @Test
    void witnessingAKillHurtsHeart() {
        World w = new World();
        EntityMaid victim = w.spawnMaid(2, 64, 0, false);
        EntityMaid witness = w.spawnMaid(4, 64, 0, true);
        // One tick first, so that the witness's stats exist and this tick's drift is already
        // applied before heart is read.
        w.tick();
        int before = heart(witness);
        killByPlayer(w, victim);
        assertFalse(victim.isAlive());
        // No tick runs between the reading and the kill, so the whole minus 2 comes from
        // witnessing it.
        assertEquals(before - 2, heart(witness));
        assertTrue(w.saw("bubble maid#" + witness.getId()));
    }

    @Test
    void deathDropsConfiguredItems() {
        World w = new World();
        // The configured order is poppy then bread. vanillaDrops sorts, so the expected list is
        // alphabetical.
        ModConfig.CONFIG.maidDeathDropsItems.set(List.of("minecraft:poppy", "minecraft:bread"));
        EntityMaid maid = w.spawnMaid(2, 64, 0, false);
        killByPlayer(w, maid);
        assertEquals(List.of("minecraft:bread", "minecraft:poppy"), vanillaDrops(w, maid));
    }

    @Test
    void deathDropsSwitchedOff() {
        World w = new World();
        ModConfig.CONFIG.maidDeathDropsEnabled.set(false);
        EntityMaid maid = w.spawnMaid(2, 64, 0, false);
        killByPlayer(w, maid);
        assertEquals(List.of(), vanillaDrops(w, maid));
    }

    private static int backpackCount(EntityMaid maid) {
        int n = 0;
        // Sums item counts over every backpack slot, so the same bread counts the same whichever
        // slot it lands in.
        for (int i = 0; i < maid.getAvailableBackpackInv().getSlots(); i++) n += maid.getAvailableBackpackInv().getStackInSlot(i).getCount();
        return n;
    }

    @Test
    void asksOwnerThenAnotherMaidForFood() {
        World w = calmWorld();
        // Probability 1.0 makes the first check start the ask. The 1-second beg keeps the wait
        // short, which is 20 ticks at the game's rate.
        ModConfig.CONFIG.askFoodProbability.set(1.0);
        ModConfig.CONFIG.askFoodBegDurationSeconds.set(1);
        EntityMaid maid = w.spawnMaid(5, 64, 0, true);
        EntityMaid other = w.spawnMaid(-2, 64, 0, true);
        other.getAvailableBackpackInv().insertItem(0, new ItemStack(Items.BREAD, 3), false);
        // Food 30 is low enough for the ask. The other maid holds 3 bread for the fallback.
        MaidStatsHandler.setFood(maid, 30);
        tickToCheck(w);
        // 60 ticks let her walk from x 5 to within 2.5 blocks of the player and ask.
        w.tick(60);
        assertTrue(maid.distanceTo(w.player) <= 2.5);
        assertTrue(w.saw("bubble maid#" + maid.getId() + ": 主人，你有"));
        // The player holds no food, so after the beg runs out she gives up on the owner. All 3
        // bread then move from the other maid's backpack into hers.
        w.tick(40);
        assertTrue(w.saw("原来主人也没吃的呀..."));
        assertFalse(maid.isBegging());
        assertEquals(0, backpackCount(other));
        assertEquals(3, backpackCount(maid));
    }

    @Test
    void snackCabinetFeedsHer() {
        World w = calmWorld();
        ModConfig.CONFIG.snackCabinetProbability.set(1.0);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        BlockPos pos = new BlockPos(8, 64, 0);
        // The cabinet block entity sits on a stone block. Its slot 0 holds 2 bread, so eating one
        // leaves exactly 1.
        TileEntitySnackCabinet cabinet = new TileEntitySnackCabinet(pos, Blocks.STONE.defaultBlockState());
        w.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        w.level.setBlockEntity(cabinet);
        cabinet.setItem(0, new ItemStack(Items.BREAD, 2));
        int food = MaidStatsHandler.getOrCreateStats(maid).food;
        tickToCheck(w);
        w.tick(60);
        assertEquals(1, cabinet.getItem(0).getCount());
        assertTrue(MaidStatsHandler.getStats(maid).food > food);
        // Either of the two lines is accepted as her remark on finding the snack.
        assertTrue(w.saw("找到零食") || w.saw("发现零食"));
    }

    @Test
    void goesToBedAndFleesWhenHit() {
        World w = calmWorld();
        ModConfig.CONFIG.goToBedProbability.set(1.0);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        BlockPos pos = new BlockPos(8, 64, 0);
        // Only the bed's block entity is placed. Sleep 30 together with probability 1.0 makes her
        // go to it at the first check.
        w.level.setBlockEntity(new TileEntityMaidBed(pos, Blocks.STONE.defaultBlockState()));
        MaidStatsHandler.setSleep(maid, 30);
        MaidStatsHandler.setHeart(maid, 75); // above the laowu pose band (30-70), which answers a hit there
        tickToCheck(w);
        w.tick(60);
        // After the check and 60 ticks she must be sitting at the bed with her rest line seen.
        assertTrue(maid.isMaidInSittingPose());
        assertTrue(w.saw("休息一下"));

        // The hit must end the sitting pose at once. Within 40 ticks she must be more than 6
        // blocks from the player.
        w.attack(maid);
        assertFalse(maid.isMaidInSittingPose());
        assertTrue(w.saw("别打我") || w.saw("好好工作"));
        w.tick(40);
        assertTrue(maid.distanceTo(w.player) > 6);
    }

    @Test
    void eatsFromHerBackpackWhenHungry() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.getAvailableBackpackInv().insertItem(0, new ItemStack(Items.BREAD, 3), false);
        MaidStatsHandler.setFood(maid, 10);
        w.tick();
        // The bread she is eating may sit in her main hand, so hand and backpack are counted
        // together: 3 minus the one eaten gives 2.
        assertEquals(2, backpackCount(maid) + maid.getMainHandItem().getCount());
        // A single tick with food 10 is enough here, with no wait for the 5-second check.
        assertTrue(MaidStatsHandler.getStats(maid).food > 10);
    }

    @Test
    void selfEatSwitchedOff() {
        World w = new World();
        ModConfig.CONFIG.selfEatEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.getAvailableBackpackInv().insertItem(0, new ItemStack(Items.BREAD, 3), false);
        MaidStatsHandler.setFood(maid, 10);
        // With self-eating off, all 3 bread stay in the backpack through 20 ticks even at food 10.
        w.tick(20);
        assertEquals(3, backpackCount(maid));
    }

    @Test
    void stealsFoodFromABarrel() {
        World w = calmWorld();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        BlockPos pos = new BlockPos(8, 64, 0);
        // The barrel is placed as a block, so the level creates its BarrelBlockEntity, which is
        // then read back and filled.
        w.level.setBlock(pos, Blocks.BARREL.defaultBlockState(), 3);
        BarrelBlockEntity barrel = (BarrelBlockEntity) w.level.getBlockEntity(pos);
        barrel.setItem(0, new ItemStack(Items.BREAD, 2));
        MaidStatsHandler.setFood(maid, 10);
        tickToCheck(w);
        // The first check must already show animation 122 for her. After 200 more ticks animation
        // 123 must have followed.
        assertTrue(w.saw("anim 122 maid#" + maid.getId()));
        w.tick(200);
        assertTrue(w.saw("anim 123 maid#" + maid.getId()));
        assertEquals(1, barrel.getItem(0).getCount());
        // A squared distance of at most 4 means she is back within 2 blocks of her spawn point
        // (1,64,0) after taking one bread.
        assertTrue(maid.distanceToSqr(1, 64, 0) <= 4.0);
    }

    @Test
    void stealsFoodFromAPicnicMat() {
        World w = calmWorld();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        BlockPos center = new BlockPos(8, 64, 0);
        TileEntityPicnicMat mat = new TileEntityPicnicMat(center, Blocks.STONE.defaultBlockState());
        // The mat's centre is set to its own position. The bread goes into slot 0 of the handler
        // at that centre.
        mat.setCenterPos(center);
        w.level.setBlockEntity(mat);
        mat.getHandler().setStackInSlot(0, new ItemStack(Items.BREAD, 2));
        MaidStatsHandler.setFood(maid, 10);
        tickToCheck(w);
        w.tick(200);
        assertEquals(1, mat.getHandler().getStackInSlot(0).getCount());
    }

    @Test
    void hitWhileStealingShePanics() {
        World w = calmWorld();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // The barrel at x 12 is farther away than in stealsFoodFromABarrel, so 5 ticks after the
        // check she is still on her way when hit.
        BlockPos pos = new BlockPos(12, 64, 0);
        w.level.setBlock(pos, Blocks.BARREL.defaultBlockState(), 3);
        ((BarrelBlockEntity) w.level.getBlockEntity(pos)).setItem(0, new ItemStack(Items.BREAD, 2));
        MaidStatsHandler.setFood(maid, 10);
        MaidStatsHandler.setHeart(maid, 75); // above the laowu pose band (30-70), which answers a hit there
        tickToCheck(w);
        w.tick(5);
        w.attack(maid);
        // 11 ticks after the hit, animation 124 must have been seen. After 40 more ticks she must
        // be more than 6 blocks from the player.
        w.tick(11);
        assertTrue(w.saw("anim 124 maid#" + maid.getId()));
        assertTrue(w.saw("别打我") || w.saw("好好工作"));
        w.tick(40);
        assertTrue(maid.distanceTo(w.player) > 6);
    }
}
