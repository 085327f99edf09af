/*
 * Drives the night raid through a simulated world in three scenarios. A tame maid near her
 * sleeping owner starts a raid that holds the night until Sleep to day is pressed, and then she
 * offers a gift. A gift cut short by a chunk unload must give the reloaded maid back her former
 * task and home mode. A maid too far away starts no raid, so the night is skipped as usual. Each
 * test builds its own World and moves it forward with tick calls.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;
import standin.World;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B26: the owner sleeps at night near his tame maid, she raids; Sleep to day brings the morning and her gift. */
class NightRaidTest {
    @Test
    void raidHoldsTheNightUntilSleepToDay() {
        World w = new World();
        // She is spawned two blocks from the bed at x 0, which is close enough for the raid; the
        // last test puts her at 40 to stay out of reach.
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        // From favorability level 1 on, her gift is never empty.
        maid.getFavorabilityManager().setFavorability(64);
        // Puts the world's clock in its night, so the raid has a night to hold.
        w.level.setDayTime(14000);
        w.player.startSleeping(new BlockPos(0, 64, 0));
        w.tick();
        assertTrue(NightRaidClientState.isPlayerInRaid());
        // Either of two animation ids counts as the raid having started; the maid id suffix ties
        // the log line to this maid.
        assertTrue(w.saw("anim 211 maid#" + maid.getId()) || w.saw("anim 215 maid#" + maid.getId()));
        assertTrue(NightRaidHandler.isForcedFoxForm(maid));

        // 150 ticks is well past the 100-tick sleep counter at which the game would otherwise skip
        // the night.
        w.tick(150);
        assertTrue(w.player.isSleeping(), "the raid keeps the night from being skipped");
        assertInstanceOf(InBedChatScreen.class, w.mc.screen);
        // The button is found by its untranslated key text, and orElseThrow fails the test if the
        // raid's bed screen lacks it.
        Button sleepToDay = w.mc.screen.children().stream().filter(c -> c instanceof Button b
                && b.getMessage().getString().contains("sleep_to_day")).map(c -> (Button) c).findFirst().orElseThrow();
        sleepToDay.onPress();
        w.tick();

        assertFalse(w.player.isSleeping());
        // The time must be within 5 ticks of a day's start; for example, 24003 % 24000 gives 3,
        // which passes.
        assertEquals(0, w.level.getDayTime() % 24000, 5);
        assertFalse(NightRaidHandler.isNightRaidActive(maid));
        assertFalse(NightRaidClientState.isPlayerInRaid());
        // The gift begins some ticks after the raid ends, and 170 leaves room for that delay, as
        // in the second test.
        w.tick(170);
        assertTrue(GiftHandler.isGiftActive(maid), "the gift follows the raid");
        w.rightClick(maid);
        // Any item added to the player's inventory counts as the gift taken.
        assertTrue(w.saw("item +"), "the owner takes her gift");
        assertFalse(GiftHandler.isGiftActive(maid));
    }

    @Test
    void giftCutShortByAnUnloadGivesHerWorkBack() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        maid.getFavorabilityManager().setFavorability(64);
        maid.setTask(new TaskAttack());
        maid.setHomeModeEnable(true);
        // Starts the gift directly without a raid, with the maid already set to attack work and
        // home mode.
        GiftHandler.scheduleAfterNightRaid(maid, w.player);
        w.tick(170);
        assertTrue(GiftHandler.isGiftActive(maid));
        // Her chunk unloads: the game saves her, then she leaves the level; later she is loaded from that save.
        CompoundTag saved = maid.getPersistentData().copy();
        maid.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // Rebuilds her the way a chunk load would: the same UUID, the saved persistent data and
        // the same owner, then added fresh to the level.
        EntityMaid loaded = new EntityMaid(w.level);
        loaded.setUUID(maid.getUUID());
        loaded.getPersistentData().merge(saved);
        loaded.tame(w.player);
        w.level.addFreshEntity(loaded);
        w.tick();
        // Only persistent data survives the rebuild, so after one tick her task and home mode must
        // have been restored from what the gift stored there.
        assertEquals(TaskAttack.UID, loaded.getTask().getUid());
        assertTrue(loaded.isHomeModeEnable());
    }

    @Test
    void noTameMaidNearNoRaid() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(40, 64, 0, true);
        w.level.setDayTime(14000);
        w.player.startSleeping(new BlockPos(0, 64, 0));
        // 101 ticks is one past the 100-tick sleep counter at which the game skips the night.
        w.tick(101);
        assertFalse(NightRaidHandler.isNightRaidActive(maid));
        assertFalse(w.player.isSleeping(), "without a raid the night is skipped");
    }
}
