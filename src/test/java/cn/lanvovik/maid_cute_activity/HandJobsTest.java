/*
 * Tests check player actions on a maid with the hand, the palm, tool items and the silence stick.
 * Each one drives a new World with held items, crouching, looking at a height on her, mouse
 * presses and releases, attacks and ticks. Results are read from World.seen (animation, bubble,
 * sound, particle, screen and packet lines), from stats and health, and from each handler's active
 * flag. Many features have a pair of tests, one that triggers it and one with its ModConfig switch
 * off.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.World;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B5 to B14: what a player does to a maid with a hand or an item. */
class HandJobsTest {
    /**
     * These match GLFW's codes: mouse button 0 is left and 1 is right, and action 1 is press and 0
     * is release. They are passed to w.mouse(button, action).
     */
    private static final int LEFT = 0, RIGHT = 1, PRESS = 1, RELEASE = 0;

    /**
     * Builds the exact log line for an animation. For example, id 177 on a maid with entity id 5
     * gives "anim 177 maid#5".
     */
    private static String anim(int id, EntityMaid maid) {
        return "anim " + id + " maid#" + maid.getId();
    }

    /**
     * Counts matching log lines instead of just testing for one. The ear-pull test uses it to
     * expect exactly two state packets, one at the start and one at the end.
     */
    private static long count(World w, String text) {
        return w.seen.stream().filter(l -> l.contains(text)).count();
    }

    private static int heart(EntityMaid maid) {
        return MaidStatsHandler.getOrCreateStats(maid).heart;
    }

    // ---- B5 pet reaction with HAND ----

    @Test
    void petReactionTapPaysOffAfterItsAnimation() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.HAND.get()));
        w.lookAt(maid);
        w.tick();
        int favorability = maid.getFavorabilityManager().getFavorability();
        int heart = heart(maid);
        w.mouse(RIGHT, PRESS);
        w.rightClick(maid);
        w.tick(2);
        w.mouse(RIGHT, RELEASE);
        assertTrue(w.saw(anim(177, maid)));
        assertFalse(w.saw("screen MaidGui"));
        w.tick(52);
        assertFalse(w.saw("bubble maid#" + maid.getId()));
        w.tick();
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(w.saw("particle heart maid#" + maid.getId()));
        assertEquals(favorability + 1, maid.getFavorabilityManager().getFavorability());
        assertEquals(heart + 1, heart(maid));
        assertEquals(0, maid.animationId);
    }

    /**
     * Holding for 12 ticks switches to the looping animation 178. The reward (bubble and +1
     * favorability) comes on release without a tick, and the tap animation never plays.
     */
    @Test
    void petReactionHoldLoopsAndPaysOffOnRelease() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.HAND.get()));
        w.lookAt(maid);
        int favorability = maid.getFavorabilityManager().getFavorability();
        w.mouse(RIGHT, PRESS);
        w.tick(12);
        assertTrue(w.saw(anim(178, maid)));
        w.mouse(RIGHT, RELEASE);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertEquals(favorability + 1, maid.getFavorabilityManager().getFavorability());
        assertFalse(w.saw(anim(177, maid)));
    }

    @Test
    void petReactionIgnoresAMaidNotOwned() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, false);
        w.hold(new ItemStack(ModItems.HAND.get()));
        w.lookAt(maid);
        w.mouse(RIGHT, PRESS);
        w.tick(2);
        w.mouse(RIGHT, RELEASE);
        w.tick(60);
        assertFalse(w.saw(anim(177, maid)));
        assertFalse(w.saw("bubble maid#" + maid.getId()));
    }

    // ---- B6 ear pull ----

    @Test
    void earPullHoldsHerUntilRelease() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.crouch(true);
        w.lookAt(maid, 0.9);
        w.mouse(LEFT, PRESS);
        w.attack(maid);
        assertTrue(w.saw(anim(141, maid)));
        assertTrue(w.saw("packet maid_cute_activity:pull_ear_state -> client"));
        assertEquals(0.0, maid.getDeltaMovement().horizontalDistance(), 1e-9);
        float health = maid.getHealth();
        w.tick(41);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(maid.getHealth() < health);
        w.mouse(LEFT, RELEASE);
        assertFalse(PullearHandler.isPullearActive(maid));
        assertEquals(0, maid.animationId);
        assertEquals(2, count(w, "packet maid_cute_activity:pull_ear_state -> client"));
    }

    @Test
    void earPullSwitchedOffDoesNothing() {
        World w = new World();
        ModConfig.CONFIG.pullearEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.crouch(true);
        w.lookAt(maid, 0.9);
        w.mouse(LEFT, PRESS);
        assertFalse(PullearHandler.isPullearActive(maid));
        assertFalse(w.saw(anim(141, maid)));
    }

    // ---- B7 tail pull ----

    /** Three crouching empty-hand hits on her body, each after the pull cooldown, then the reaction delay. */
    private static void pullTailThrice(World w, EntityMaid maid) {
        // Her own random walks to the owner (companion, sleep with you) would take the hits instead.
        ModConfig.CONFIG.companionEnabled.set(false);
        ModConfig.CONFIG.sleepWithYouEnabled.set(false);
        w.crouch(true);
        for (int i = 0; i < 3; i++) {
            w.lookAt(maid, 0.4);
            w.attack(maid);
            w.tick(20);
        }
    }

    @Test
    void tailPullThreeTimesGivesTheFriendlyReaction() {
        World w = new World();
        ModConfig.CONFIG.companionEnabled.set(false);
        ModConfig.CONFIG.sleepWithYouEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        MaidStatsHandler.setHeart(maid, 80);
        w.crouch(true);
        w.lookAt(maid, 0.4);
        w.attack(maid);
        assertTrue(w.saw("packet maid_cute_activity:pullwb -> client"));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.tick(20);
        pullTailThrice(w, maid);
        assertTrue(w.saw(anim(125, maid)) || w.saw(anim(134, maid)));
    }

    @Test
    void tailPullReactionEndsAfterItsAnimation() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        MaidStatsHandler.setHeart(maid, 80);
        pullTailThrice(w, maid);
        int reaction = maid.animationId;
        assertTrue(reaction == 125 || reaction == 134);
        // The mark is taken after the reaction starts. Animation 0 must appear later in the log
        // and the interaction flag must clear within 140 ticks.
        int mark = w.seen.size();
        w.tick(140);
        assertFalse(TailPullInteractionHandler.isInteractionActive(maid));
        assertTrue(w.seen.subList(mark, w.seen.size()).contains(anim(0, maid)));
    }

    /**
     * Both maids share one log, but anim() includes each maid's id, so their lines cannot be
     * confused. At heart 10 she gives reaction 135 and its sound. The unowned maid may show 120 or
     * 135 but never either friendly reaction.
     */
    @Test
    void tailPullReactionDiffersByTameAndHeart() {
        World w = new World();
        EntityMaid sad = w.spawnMaid(1, 64, 0, true);
        MaidStatsHandler.setHeart(sad, 10);
        pullTailThrice(w, sad);
        assertTrue(w.saw(anim(135, sad)));
        assertTrue(w.saw("sound maid_cute_activity:maid_haiqi"));

        EntityMaid wild = w.spawnMaid(-1, 64, 0, false);
        pullTailThrice(w, wild);
        assertTrue(w.saw(anim(120, wild)) || w.saw(anim(135, wild)));
        assertFalse(w.saw(anim(125, wild)) || w.saw(anim(134, wild)));
    }

    @Test
    void tailPullSwitchedOffIsAPlainHit() {
        World w = new World();
        ModConfig.CONFIG.pullwbEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.crouch(true);
        w.lookAt(maid, 0.4);
        w.attack(maid);
        assertFalse(w.saw("packet maid_cute_activity:pullwb"));
    }

    // ---- B8 palm slap ----

    @Test
    void palmSlapDealsTwoAndPlaysSlap() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.PALM.get()));
        // The attack damage is raised to 7, yet her health must fall by exactly 2.0. So the palm's
        // damage does not come from the player's attack value.
        w.player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(7.0);
        w.lookAt(maid);
        float health = maid.getHealth();
        w.attack(maid);
        assertTrue(w.saw("sound maid_cute_activity:slap"));
        assertEquals(health - 2.0F, maid.getHealth(), 1e-4);
        assertTrue(w.saw(anim(191, maid)) || w.saw(anim(192, maid)));
    }

    @Test
    void palmSlapAndTailPullAreNotTakenOverByLaowuPose() {
        World w = new World();
        EntityMaid slapped = w.spawnMaid(1, 64, 0, true);
        EntityMaid pulled = w.spawnMaid(-1, 64, 0, true);
        w.tick();
        w.hold(new ItemStack(ModItems.PALM.get()));
        w.lookAt(slapped);
        w.attack(slapped);
        w.tick(20);
        w.hold(ItemStack.EMPTY);
        w.crouch(true);
        w.lookAt(pulled, 0.4);
        w.attack(pulled);
        w.tick(20);
        assertTrue(w.saw("packet maid_cute_activity:pullwb -> client"));
        assertFalse(w.saw(anim(136, slapped)) || w.saw(anim(136, pulled)));
    }

    @Test
    void palmSlapSwitchedOffStillStingsButShowsNoSlap() {
        World w = new World();
        // With the slap feature off, the hit still plays the slap sound, but neither slap
        // animation is logged.
        ModConfig.CONFIG.slapFeatureEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.PALM.get()));
        w.attack(maid);
        assertTrue(w.saw("sound maid_cute_activity:slap"));
        assertFalse(w.saw(anim(191, maid)) || w.saw(anim(192, maid)));
    }

    // ---- B9 palm right-click ----

    @Test
    void palmTapSlapsHerLeft() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.PALM.get()));
        w.lookAt(maid);
        float health = maid.getHealth();
        w.mouse(RIGHT, PRESS);
        w.rightClick(maid);
        w.tick(2);
        w.mouse(RIGHT, RELEASE);
        assertTrue(w.saw(anim(193, maid)) || w.saw(anim(194, maid)));
        assertTrue(w.saw("sound maid_cute_activity:slap"));
        assertEquals(health - 2.0F, maid.getHealth(), 1e-4);
        assertFalse(w.saw("screen MaidGui"));
    }

    @Test
    void palmHoldTwistsHerTailUntilRelease() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.PALM.get()));
        w.lookAt(maid);
        w.tick();
        int heart = heart(maid);
        float health = maid.getHealth();
        w.mouse(RIGHT, PRESS);
        w.tick(7);
        assertTrue(w.saw(anim(195, maid)));
        assertEquals(heart - 2, heart(maid));
        w.tick(60);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(maid.getHealth() < health);
        w.mouse(RIGHT, RELEASE);
        assertFalse(WbhurtHandler.isWbhurtActive(maid));
        assertEquals(0, maid.animationId);
        assertFalse(w.saw(anim(193, maid)) || w.saw(anim(194, maid)));
    }

    @Test
    void palmHoldSwitchedOffDoesNotTwist() {
        World w = new World();
        ModConfig.CONFIG.wbhurtFeatureEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.PALM.get()));
        w.lookAt(maid);
        w.mouse(RIGHT, PRESS);
        w.tick(10);
        w.mouse(RIGHT, RELEASE);
        assertFalse(w.saw(anim(195, maid)));
    }

    // ---- B10 to B13 item toggles ----

    @Test
    void shovelFlattensAndRestores() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // The shovel is a plain Item given the SHOVELS tag, so the match comes from the tag and
        // not from a particular item. The first right-click flattens her for 2 damage; 5 ticks
        // later a second one undoes it.
        Item shovel = new Item(new Item.Properties());
        shovel.tags.add(ItemTags.SHOVELS);
        w.hold(new ItemStack(shovel));
        float health = maid.getHealth();
        w.rightClick(maid);
        assertTrue(w.saw(anim(139, maid)));
        assertTrue(w.saw("sound maid_cute_activity:maid_hit"));
        assertEquals(health - 2.0F, maid.getHealth(), 1e-4);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.tick(5);
        w.rightClick(maid);
        assertFalse(FlattenHandler.isFlattenActive(maid));
        assertEquals(0, maid.animationId);
    }

    @Test
    void blazeRodTogglesMaidsit() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(Items.BLAZE_ROD));
        w.rightClick(maid);
        assertTrue(w.saw(anim(102, maid)));
        assertFalse(w.saw("screen MaidGui"));
        w.rightClick(maid);
        assertFalse(MaidsitHandler.isInMaidsit(maid.getUUID()));
        assertEquals(0, maid.animationId);
    }

    @Test
    void sneakingShearsToggleCutdown() {
        World w = new World();
        ModConfig.CONFIG.cutdownSoundIntervalSeconds.set(1);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(Items.SHEARS));
        w.crouch(true);
        w.rightClick(maid);
        assertTrue(w.saw(anim(140, maid)));
        w.tick(600);
        assertTrue(w.saw("sound maid_cute_activity:maid_hurt"));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        w.rightClick(maid);
        assertFalse(CutdownHandler.isCutdownActive(maid));
        assertEquals(0, maid.animationId);
    }

    @Test
    void shearsWithoutSneakingDoNotCutdown() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(Items.SHEARS));
        w.rightClick(maid);
        assertFalse(CutdownHandler.isCutdownActive(maid));
        assertFalse(w.saw(anim(140, maid)));
    }

    @Test
    void danceItemTogglesADance() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(Items.MUSIC_DISC_CAT));
        w.rightClick(maid);
        assertTrue(maid.animationId >= 126 && maid.animationId <= 133);
        assertTrue(w.saw(anim(maid.animationId, maid)));
        w.tick(5);
        w.rightClick(maid);
        assertFalse(MoreDanceHandler.isDanceActive(maid));
        assertEquals(0, maid.animationId);
    }

    @Test
    void danceSwitchedOffDoesNotDance() {
        World w = new World();
        ModConfig.CONFIG.moreDanceEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(Items.MUSIC_DISC_CAT));
        w.rightClick(maid);
        assertFalse(MoreDanceHandler.isDanceActive(maid));
    }

    /**
     * Cleaning and sleep-with-you are forced to probability 1 for 100 ticks. Then cleaning is
     * switched off and the gohei dance is forced for 100 more. Neither maid may show 120, 137 or
     * 148, and both states must still be active.
     */
    @Test
    void cutdownAndDanceAreNotTakenOverByTailCleaningGoheiDanceOrSleepWithYou() {
        World w = new World();
        EntityMaid cut = w.spawnMaid(1, 64, 0, true);
        EntityMaid dancer = w.spawnMaid(-1, 64, 0, true);
        MaidStatsHandler.setHeart(cut, 80);
        MaidStatsHandler.setHeart(dancer, 80);
        w.hold(new ItemStack(Items.SHEARS));
        w.crouch(true);
        w.rightClick(cut);
        w.crouch(false);
        w.hold(new ItemStack(Items.MUSIC_DISC_CAT));
        w.rightClick(dancer);
        ModConfig.CONFIG.cleanwbProbability.set(1.0);
        ModConfig.CONFIG.sleepWithYouTriggerProbability.set(1.0);
        w.tick(100);
        ModConfig.CONFIG.cleanwbProbability.set(0.0);
        ModConfig.CONFIG.goheiDanceProbability.set(1.0);
        w.tick(100);
        for (EntityMaid maid : new EntityMaid[]{cut, dancer}) {
            assertFalse(w.saw(anim(120, maid)) || w.saw(anim(137, maid)) || w.saw(anim(148, maid)));
        }
        assertTrue(CutdownHandler.isCutdownActive(cut));
        assertTrue(MoreDanceHandler.isDanceActive(dancer));
    }

    // ---- B14 silence stick ----

    @Test
    void silenceStickHitSilencesHerForAWhile() {
        World w = new World();
        ModConfig.CONFIG.silencesStickSilenceSeconds.set(1);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.SILENCES_STICK.get()));
        w.attack(maid);
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(SilenceHandler.isSilenced(maid));
        w.tick(20);
        assertFalse(SilenceHandler.isSilenced(maid));
    }

    /** Her sounds are recorded by EntityMaidPlaySoundMixin, so this needs the mixins applied. */
    @Test
    void silenceStickHitStopsHerRecentSound() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        Item shovel = new Item(new Item.Properties());
        shovel.tags.add(ItemTags.SHOVELS);
        w.hold(new ItemStack(shovel));
        w.rightClick(maid);
        assertTrue(w.saw("sound maid_cute_activity:maid_hit"));
        w.hold(new ItemStack(ModItems.SILENCES_STICK.get()));
        w.attack(maid);
        assertTrue(w.saw("packet maid_cute_activity:stop_maid_sound -> client"));
        assertTrue(w.saw("sound stop maid_cute_activity:maid_hit"));
    }

    @Test
    void silenceStickSwitchedOffIsAPlainHit() {
        World w = new World();
        // With the stick switched off, the hit neither silences her nor makes her speak.
        ModConfig.CONFIG.silencesStickEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.SILENCES_STICK.get()));
        w.attack(maid);
        assertFalse(SilenceHandler.isSilenced(maid));
        assertFalse(w.saw("bubble maid#" + maid.getId()));
    }
}
