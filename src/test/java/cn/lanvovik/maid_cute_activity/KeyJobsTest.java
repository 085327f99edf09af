/*
 * Drives each interaction key through the test World: spawn a tame maid at (1, 64, 0), aim the
 * player at her, press the key from the client class, then check the logged lines, her
 * favorability or client-side state. The sand test also rebuilds the maid under the same UUID, to
 * check that the slowdown survives a chunk reload without being written into her saved base speed.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.World;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B1 to B4: the pet_head, hug, tail_brush and choke keys pressed while looking at one's own tame maid. */
class KeyJobsTest {
    @Test
    void petHeadKey() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // Read before the press, so the assertion can demand an increase of exactly one.
        int favorability = maid.getFavorabilityManager().getFavorability();
        w.lookAt(maid);
        w.press(PetHeadAnimClient.getPetHeadKey());
        // Log lines name the maid as maid# plus her entity id, so the id of this spawn must be
        // used.
        assertTrue(w.saw("anim 105 maid#" + maid.getId()));
        assertEquals(favorability + 1, maid.getFavorabilityManager().getFavorability());
        assertTrue(w.saw("bubble maid#" + maid.getId()));
    }

    @Test
    void hugKey() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.lookAt(maid);
        w.press(HugAnimClient.getHugKey());
        assertTrue(w.saw("anim 106 maid#" + maid.getId()));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
    }

    @Test
    void tailBrushKey() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.lookAt(maid);
        w.press(TailBrushAnimClient.getTailBrushKey());
        // Only client-side state, keyed by her entity id, is checked here; the item effects of
        // brushing are covered by the next test's right clicks.
        assertTrue(TailBrushClientState.isActive(maid.getId()));
    }

    @Test
    void sandSlowsHerUntilBrushedWithoutBeingSavedWithHer() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        double base = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        w.lookAt(maid);
        w.press(TailBrushAnimClient.getTailBrushKey());
        w.hold(new ItemStack(Items.SAND));
        w.rightClick(maid);
        assertTrue(maid.getAttributeValue(Attributes.MOVEMENT_SPEED) < base);
        // the game saves her base value (and permanent modifiers): a restart must not keep her slow
        assertEquals(base, maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));

        // the player walks off, her chunk unloads and loads again: the sand is still in, so she is still slow
        w.player.setPos(8, 64, 0);
        w.tick();
        // The reload is done by hand: a new entity with the same UUID, owner and position is
        // added, so the slowdown must be restored from state tied to her UUID, not from the
        // removed object.
        maid.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        EntityMaid loaded = new EntityMaid(w.level);
        loaded.setUUID(maid.getUUID());
        loaded.tame(w.player);
        loaded.setPos(1, 64, 0);
        w.level.addFreshEntity(loaded);
        w.tick();
        assertTrue(loaded.getAttributeValue(Attributes.MOVEMENT_SPEED) < base);

        w.player.setPos(0, 64, 0);
        w.lookAt(loaded);
        w.hold(ItemStack.EMPTY);
        // The key is pressed again because the reloaded maid is a new entity with a new entity id.
        w.press(TailBrushAnimClient.getTailBrushKey());
        w.hold(new ItemStack(Items.BRUSH));
        w.rightClick(loaded);
        // The tolerance allows for rounding when the modifier is removed and the value recomputed.
        assertEquals(base, loaded.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void chokeKeyTogglesChoke() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.lookAt(maid);
        w.press(ChokeAnimClient.getChokeKey());
        assertTrue(LonelinessHandler.isChokeActive(maid));
        w.press(ChokeAnimClient.getChokeKey());
        assertFalse(LonelinessHandler.isChokeActive(maid));
    }

    @Test
    void keyOnNothingSendsNothing() {
        World w = new World();
        w.spawnMaid(1, 64, 0, true);
        w.lookAt(null);
        w.press(PetHeadAnimClient.getPetHeadKey());
        // lookAt(null) leaves no target, so no line with the mod's packet prefix may be logged at
        // all.
        assertFalse(w.saw("packet maid_cute_activity:"));
    }
}
