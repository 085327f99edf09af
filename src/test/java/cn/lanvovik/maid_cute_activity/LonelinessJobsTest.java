/*
 * Exercises what a maid does by herself: each test spawns a maid near the player, calls calm() to
 * silence competing events, raises one probability or toggle in ModConfig, then ticks the World
 * and checks her animation id, effects, persistent data, attributes or the lines in w.seen. Many
 * behaviours are decided only at the check that runs every 100 game ticks, so tickToCheck advances
 * to it. set issues /set as the owner to put a stat such as heart, food or sleep into the range
 * that triggers a behaviour. sawSince restricts a log search to lines added after a mark, so
 * earlier bubbles or animations are not counted.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.World;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** C1 and the first half of C2: what LonelinessHandler makes a maid do by herself. */
class LonelinessJobsTest {
    /**
     * Key of the boolean in the maid's persistent data that marks her as lonely; tests read it
     * directly.
     */
    private static final String LONELY = "maid_cute_activity:lonely";

    /** Ticks until the next 5-second check (gameTime % 100 == 0) has run. */
    private static void tickToCheck(World w) {
        // The do-while always ticks at least once, so from a game time already on a multiple of
        // 100 it runs a full further 100 ticks; e.g. from 200 it stops at 300, from 250 also at
        // 300.
        do {
            w.tick();
        } while (w.level.getGameTime() % 100 != 0);
    }

    /** The owner sets a stat of the maid he looks at with /set. */
    private static void set(World w, EntityMaid maid, String stat, int value) {
        // The command acts on the maid the player looks at, so lookAt must come first.
        w.lookAt(maid);
        w.command("set " + stat + " " + value);
    }

    /** The random self-triggered events off (and the other handlers' companion, sleep-with-you, flee and expression jobs that take her over), so that only the one a test raises can fire. */
    private static void calm() {
        // These are shared static config values, so each test calls calm first and then sets only
        // the option it needs.
        ModConfig.CONFIG.companionEnabled.set(false);
        ModConfig.CONFIG.sleepWithYouEnabled.set(false);
        ModConfig.CONFIG.fleeEnabled.set(false);
        ModConfig.CONFIG.moreExpressionEnabled.set(false);
        ModConfig.CONFIG.cleanwbProbability.set(0.0);
        ModConfig.CONFIG.goheiDanceProbability.set(0.0);
        ModConfig.CONFIG.maidRequestPetHeadProbability.set(0.0);
        ModConfig.CONFIG.maidRequestHugProbability.set(0.0);
        ModConfig.CONFIG.maidRequestTailBrushProbability.set(0.0);
        ModConfig.CONFIG.maidShowOffProbability.set(0.0);
        ModConfig.CONFIG.sleepRequestProbability.set(0.0);
        ModConfig.CONFIG.hungerEventProbability.set(0.0);
        ModConfig.CONFIG.sadEventProbability.set(0.0);
        ModConfig.CONFIG.tailBiteEventProbability.set(0.0);
        ModConfig.CONFIG.askFoodProbability.set(0.0);
        ModConfig.CONFIG.shakeWaterChance.set(0.0);
    }

    private static boolean sawSince(World w, int from, String text) {
        // subList views the lines from index from to the end, so a mark taken as w.seen.size()
        // excludes everything logged before it.
        return w.seen.subList(from, w.seen.size()).stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void lonelyWhileOwnerAwayAndWelcomeBack() {
        World w = new World();
        calm();
        // With a one-second timeout, 40 ticks (two seconds at 20 ticks per second) with the player
        // at x = 100 are enough to make her lonely.
        ModConfig.CONFIG.noPlayerTimeoutSeconds.set(1);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.player.setPos(100, 64, 0);
        w.tick(40);
        assertTrue(maid.getPersistentData().getBoolean(LONELY));
        assertTrue(maid.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && maid.hasEffect(MobEffects.WEAKNESS));
        assertEquals(101, maid.animationId);
        assertTrue(w.saw("bubble maid#" + maid.getId()));

        int mark = w.seen.size();
        // Bringing the player back close ends loneliness on the very next tick: the flag and
        // slowdown clear, and a bubble, hearts and begging follow.
        w.player.setPos(2, 64, 0);
        w.tick();
        assertFalse(maid.getPersistentData().getBoolean(LONELY));
        assertFalse(maid.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertTrue(sawSince(w, mark, "bubble maid#" + maid.getId()));
        assertTrue(sawSince(w, mark, "particle heart maid#" + maid.getId()));
        assertTrue(maid.isBegging());
    }

    @Test
    void hiGreetingWhenOwnerComesNear() {
        World w = new World();
        calm();
        // The player starts far away so no greeting fires at spawn; the later move to x = 3 is the
        // approach that must produce animation 100.
        w.player.setPos(30, 64, 0);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.tick(5);
        assertFalse(w.saw("anim 100 maid#" + maid.getId()));
        w.player.setPos(3, 64, 0);
        w.tick();
        assertTrue(w.saw("anim 100 maid#" + maid.getId()));
    }

    @Test
    void hiGreetingSwitchedOff() {
        World w = new World();
        calm();
        ModConfig.CONFIG.hiGreetingEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.tick(5);
        assertFalse(w.saw("anim 100 maid#" + maid.getId()));
    }

    @Test
    void baotouWhenPlayerHoldsDiamondSword() {
        World w = new World();
        calm();
        // One second of watch time is 20 ticks, so 30 ticks leave room for the diamond sword to be
        // noticed.
        ModConfig.CONFIG.baotouWatchTimeSeconds.set(1);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        w.hold(new ItemStack(Items.DIAMOND_SWORD));
        w.tick(30);
        assertTrue(w.saw("anim 103 maid#" + maid.getId()));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
    }

    @Test
    void noBaotouForAnotherItem() {
        World w = new World();
        calm();
        ModConfig.CONFIG.baotouWatchTimeSeconds.set(1);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        // Same setup with an iron sword: only the diamond sword may start animation 103.
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.tick(30);
        assertFalse(w.saw("anim 103 maid#" + maid.getId()));
    }

    @Test
    void hitBaotouWhenHitWithDiamondSword() {
        World w = new World();
        calm();
        ModConfig.CONFIG.laowuPoseEnabled.set(false);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        w.tick();
        w.hold(new ItemStack(Items.DIAMOND_SWORD));
        w.attack(maid);
        assertTrue(w.saw("anim 103 maid#" + maid.getId()));
        assertTrue(w.saw("好疼啊主人"));
        w.hold(ItemStack.EMPTY);
        // After the sword is put away, 61 ticks must be enough for the hit reaction to end and
        // reset animationId to 0.
        w.tick(61);
        assertEquals(0, maid.animationId);
    }

    @Test
    void hitBaotouEndsWithWatchBaotouOff() {
        World w = new World();
        calm();
        // With the watch behaviour disabled, a hit still starts animation 103 and must still end
        // by itself after the same 61 ticks.
        ModConfig.CONFIG.baotouEnabled.set(false);
        ModConfig.CONFIG.laowuPoseEnabled.set(false);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        w.tick();
        w.hold(new ItemStack(Items.DIAMOND_SWORD));
        w.attack(maid);
        assertEquals(103, maid.animationId);
        w.hold(ItemStack.EMPTY);
        w.tick(61);
        assertEquals(0, maid.animationId);
    }

    @Test
    void yaowbAfterWalking() {
        World w = new World();
        calm();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // Movement goes through her navigation rather than setPos, so it comes from her own
        // pathing.
        maid.getNavigation().moveTo(3, 64, 0, 1.0); // her own AI sends her a few steps
        w.tick(60);
        assertTrue(w.saw("anim 104 maid#" + maid.getId()));
    }

    @Test
    void yaowbIsInjectedAgainAfterAResourceReload() {
        World w = new World();
        calm();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.getNavigation().moveTo(3, 64, 0, 1.0);
        // Ticks until animation 104 starts or 60 ticks pass; the following frame() lets the client
        // side put the yaowb clip into the model's cached animation file.
        for (int i = 0; i < 60 && maid.animationId != 104; i++) w.tick();
        w.frame();
        // a resource reload: the cache holds a fresh animation file for the model, without the injected clip
        ResourceLocation location = w.animatable(maid).getAnimationFileLocation();
        // put returns the previous file, which the finally block puts back so later tests see the
        // cache unchanged.
        AnimationFile loaded = GeckoLibCache.getInstance().getAnimations().put(location, new AnimationFile());
        try {
            // This frame must notice that the fresh file lacks the clip and inject it again.
            w.frame();
            assertNotNull(GeckoLibCache.getInstance().getAnimations().get(location).getAnimation("yaowb"));
        } finally {
            GeckoLibCache.getInstance().getAnimations().put(location, loaded);
        }
    }

    @Test
    void begForMercyAtLowHealth() {
        World w = new World();
        calm();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // Health at 20 percent of maximum; 100 ticks are sure to include one full 5-second check.
        maid.setHealth(maid.getMaxHealth() * 0.2f);
        w.tick(100);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(w.saw("chat to Owner"));
    }

    // ---- C2: requests and their resolution ----

    @Test
    void petHeadRequestResolvedByPetting() {
        World w = new World();
        calm();
        ModConfig.CONFIG.maidRequestPetHeadProbability.set(1.0);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 90);
        // Heart 90 with the pet head request probability at 1.0 makes the next check start the
        // request.
        tickToCheck(w);
        assertTrue(maid.isBegging());
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        int mark = w.seen.size();
        w.lookAt(maid);
        w.press(PetHeadAnimClient.getPetHeadKey());
        w.tick();
        assertFalse(maid.isBegging());
        assertFalse(LonelinessHandler.isInAutoRequestPetHead(maid));
        // Exactly two new bubble lines for this maid must follow the petting; startsWith counts
        // only lines that begin with her bubble tag.
        assertEquals(2, w.seen.subList(mark, w.seen.size()).stream().filter(l -> l.startsWith("bubble maid#" + maid.getId())).count());
    }

    @Test
    void hugRequestResolvedByHug() {
        World w = new World();
        calm();
        ModConfig.CONFIG.maidRequestHugProbability.set(1.0);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 90);
        tickToCheck(w);
        assertTrue(LonelinessHandler.isInAutoRequestHug(maid));
        assertTrue(maid.isBegging());
        w.lookAt(maid);
        w.press(HugAnimClient.getHugKey());
        assertFalse(LonelinessHandler.isInAutoRequestHug(maid));
        assertFalse(maid.isBegging());
    }

    @Test
    void tailBrushRequestResolvedByOwnerRightClick() {
        World w = new World();
        calm();
        ModConfig.CONFIG.maidRequestTailBrushProbability.set(1.0);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 90);
        tickToCheck(w);
        // During the request she plays animation 107 with base speed 0 so she stays put; the
        // owner's right click must restore a positive base.
        assertEquals(107, maid.animationId);
        assertEquals(0.0, maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));
        int mark = w.seen.size();
        w.rightClick(maid);
        assertEquals(0, maid.animationId);
        assertTrue(maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) > 0);
        assertTrue(sawSince(w, mark, "bubble maid#" + maid.getId()));
    }

    @Test
    void tailBrushRequestGivesSpeedBackAfterSheSat() {
        World w = new World();
        calm();
        ModConfig.CONFIG.maidRequestTailBrushProbability.set(1.0);
        EntityMaid brushed = w.spawnMaid(2, 64, 0, true);
        set(w, brushed, "heart", 90);
        tickToCheck(w);
        // Sitting is set before the click, to check that a sitting maid still gets her speed back.
        brushed.setInSittingPose(true);
        w.rightClick(brushed);
        assertTrue(brushed.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) > 0);

        // A second maid at x = -2 gets the same request, is left sitting and abandoned by moving
        // the player to x = 40; her speed must return without any click.
        EntityMaid left = w.spawnMaid(-2, 64, 0, true);
        set(w, left, "heart", 90);
        tickToCheck(w);
        assertEquals(0.0, left.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));
        left.setInSittingPose(true);
        w.player.setPos(40, 64, 0);
        w.tick();
        assertTrue(left.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) > 0);
    }

    @Test
    void showOffForAWhile() {
        World w = new World();
        calm();
        ModConfig.CONFIG.maidShowOffProbability.set(1.0);
        // A one-second duration is 20 ticks; 21 ticks leave one more for the end to be processed.
        ModConfig.CONFIG.maidShowOffDurationSeconds.set(1);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        tickToCheck(w);
        assertEquals(104, maid.animationId);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.tick(21);
        assertEquals(0, maid.animationId);
    }

    @Test
    void sleepRequestWhenSleepy() {
        World w = new World();
        calm();
        // calm does not touch this option, so it is switched off here to leave only the sleep
        // request.
        ModConfig.CONFIG.kunEventEnabled.set(false);
        ModConfig.CONFIG.sleepRequestProbability.set(1.0);
        ModConfig.CONFIG.sleepRequestGameLostDurationSeconds.set(1);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "sleep", 15);
        tickToCheck(w);
        assertTrue(w.saw("anim 109 maid#" + maid.getId()));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.tick(21);
        assertEquals(0, maid.animationId);
    }

    @Test
    void hungerRequestEndsWhenFed() {
        World w = new World();
        calm();
        ModConfig.CONFIG.hungerEventProbability.set(1.0);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "food", 15);
        tickToCheck(w);
        assertTrue(w.saw("anim 110 maid#" + maid.getId()));
        // Bread in slot 0 of her inventory; within 3 ticks she must eat it, ending animation 110
        // and raising food above 15.
        maid.getMaidInv().setStackInSlot(0, new ItemStack(Items.BREAD, 1)); // the owner gives her bread
        w.tick(3);
        assertEquals(0, maid.animationId);
        assertTrue(MaidStatsHandler.getStats(maid).food > 15);
    }

    @Test
    void sleepAndHungerRequestsOutlastHerWalkToTheOwner() {
        World w = new World();
        calm();
        ModConfig.CONFIG.kunEventEnabled.set(false);
        ModConfig.CONFIG.sleepRequestProbability.set(1.0);
        ModConfig.CONFIG.hungerEventProbability.set(1.0);
        ModConfig.CONFIG.sleepRequestGameLostDurationSeconds.set(4);
        EntityMaid sleepy = w.spawnMaid(2, 64, 0, true);
        EntityMaid hungry = w.spawnMaid(-2, 64, 0, true);
        set(w, sleepy, "sleep", 15);
        set(w, hungry, "food", 15);
        w.tick();
        // Both maids are moved 7 blocks out, then a check plus 60 ticks give them time to walk
        // back; with a 4-second lost duration the requests must still be running when they arrive.
        sleepy.setPos(7, 64, 0); // she wanders off; the request will call her back
        hungry.setPos(-7, 64, 0);
        tickToCheck(w);
        w.tick(60);
        assertTrue(sleepy.distanceTo(w.player) < 3);
        assertEquals(109, sleepy.animationId);
        assertEquals(110, hungry.animationId);
    }

    // ---- C2: moods ----

    @Test
    void statTalkWhenHungry() {
        World w = new World();
        calm();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "food", 15);
        // No probability is raised here, so the low-food talk must come out even with every random
        // event at 0.
        tickToCheck(w);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(w.saw("chat to Owner: <"));
    }

    @Test
    void statTalkSwitchedOff() {
        World w = new World();
        calm();
        ModConfig.CONFIG.foodLowTalkEnabled.set(false);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "food", 15);
        tickToCheck(w);
        // With low-food talk disabled, not a single bubble may appear for her.
        assertFalse(w.saw("bubble maid#" + maid.getId()));
    }

    @Test
    void sadAtLowHeart() {
        World w = new World();
        calm();
        ModConfig.CONFIG.sadEventProbability.set(1.0);
        ModConfig.CONFIG.sadEventGameLostDurationSeconds.set(1);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 25);
        tickToCheck(w);
        // Heart 25 gives animation 114 with a one-second duration, so 21 ticks later she is back
        // at 0.
        assertEquals(114, maid.animationId);
        w.tick(21);
        assertEquals(0, maid.animationId);
    }

    @Test
    void fearHoldsHerHeadNearAPlayer() {
        World w = new World();
        calm();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 15);
        // At heart 15 she holds animation 103 with base speed 0; after 61 ticks both must be back
        // to normal.
        tickToCheck(w);
        assertEquals(103, maid.animationId);
        assertEquals(0.0, maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.tick(61);
        assertEquals(0, maid.animationId);
        assertTrue(maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) > 0);
    }

    @Test
    void escapesFromAPlayerAtLowestHeart() {
        World w = new World();
        calm();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 5);
        tickToCheck(w);
        // At heart 5 her health is set to 30 percent of maximum, within 0.01, and within 100 ticks
        // she must get more than 8 blocks from the player.
        assertEquals(maid.getMaxHealth() * 0.3f, maid.getHealth(), 0.01f);
        assertTrue(w.saw("请饶了我吧~主人大人..."));
        int mark = w.seen.size();
        w.tick(100);
        assertTrue(maid.distanceTo(w.player) > 8);
        assertTrue(sawSince(w, mark, "anim 103 maid#" + maid.getId()));
    }

    @Test
    void thunderComfortEndsWithAPat() {
        World w = new World();
        calm();
        ModConfig.CONFIG.thunderComfortProbability.set(1.0);
        EntityMaid maid = w.spawnMaid(4, 64, 0, true);
        set(w, maid, "heart", 60);
        // Vanilla setWeatherParameters with rain and thunder true starts a 6000-tick thunderstorm
        // for the comfort check to see.
        w.level.setWeatherParameters(0, 6000, true, true);
        tickToCheck(w);
        assertTrue(w.saw("anim 115 maid#" + maid.getId()));
        w.tick(60);
        // After 60 ticks she must stand within 3 blocks of the player, where a pet head ends the
        // comfort.
        assertTrue(maid.distanceTo(w.player) <= 3);
        w.lookAt(maid);
        w.press(PetHeadAnimClient.getPetHeadKey());
        w.tick();
        assertTrue(w.saw("酒狐不怕了"));
    }

    @Test
    void statBuffsFollowHeart() {
        World w = new World();
        calm();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 95);
        tickToCheck(w);
        assertTrue(maid.hasEffect(MobEffects.REGENERATION) && maid.hasEffect(MobEffects.FIRE_RESISTANCE)
                && maid.hasEffect(MobEffects.WATER_BREATHING));
        set(w, maid, "heart", 50);
        // At heart 50 the next check must remove regeneration; the other two effects are not
        // checked for removal.
        tickToCheck(w);
        assertFalse(maid.hasEffect(MobEffects.REGENERATION));
    }

    @Test
    void lowStatDebuffsOutlastLonelinessAndEachOther() {
        World w = new World();
        calm();
        ModConfig.CONFIG.noPlayerTimeoutSeconds.set(1);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "sleep", 5);
        set(w, maid, "food", 5);
        tickToCheck(w);
        assertTrue(maid.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        w.player.setPos(100, 64, 0);
        w.tick(40);
        assertTrue(maid.getPersistentData().getBoolean(LONELY));
        w.player.setPos(3, 64, 0);
        w.tick();
        assertFalse(maid.getPersistentData().getBoolean(LONELY));
        assertTrue(maid.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && maid.hasEffect(MobEffects.WEAKNESS));
        set(w, maid, "food", 50);
        tickToCheck(w);
        assertTrue(maid.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && maid.hasEffect(MobEffects.WEAKNESS));
        set(w, maid, "sleep", 50);
        tickToCheck(w);
        assertFalse(maid.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) || maid.hasEffect(MobEffects.WEAKNESS));
    }

    @Test
    void cleanwbForSevenSeconds() {
        World w = new World();
        calm();
        ModConfig.CONFIG.cleanwbProbability.set(1.0);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        tickToCheck(w);
        assertEquals(120, maid.animationId);
        // 140 ticks are seven seconds at 20 ticks per second.
        w.tick(140);
        assertEquals(0, maid.animationId);
    }

    @Test
    void goheiDanceForTheOwner() {
        World w = new World();
        calm();
        ModConfig.CONFIG.goheiDanceProbability.set(1.0);
        ModConfig.CONFIG.goheiDanceDurationSeconds.set(1);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        set(w, maid, "heart", 75);
        tickToCheck(w);
        assertEquals(137, maid.animationId);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.tick(21);
        assertEquals(0, maid.animationId);
    }

    @Test
    void jijijiWhenTrappedByCactus() {
        World w = new World();
        calm();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        BlockPos at = maid.blockPosition();
        // A 3x3 stone floor with cactus on the eight cells around her boxes her in; removing the
        // cactus at +1 x opens a way out and must end animation 138 on the next tick.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                w.level.setBlockAndUpdate(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
                if (dx != 0 || dz != 0) w.level.setBlockAndUpdate(at.offset(dx, 0, dz), Blocks.CACTUS.defaultBlockState());
            }
        }
        w.tick();
        assertEquals(138, maid.animationId);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.level.setBlockAndUpdate(at.offset(1, 0, 0), Blocks.AIR.defaultBlockState());
        w.tick();
        assertEquals(0, maid.animationId);
    }
}
