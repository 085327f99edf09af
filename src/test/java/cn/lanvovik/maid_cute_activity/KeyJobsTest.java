package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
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
        int favorability = maid.getFavorabilityManager().getFavorability();
        w.lookAt(maid);
        w.press(PetHeadAnimClient.getPetHeadKey());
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
        assertTrue(TailBrushClientState.isActive(maid.getId()));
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
        assertFalse(w.saw("packet maid_cute_activity:"));
    }
}
