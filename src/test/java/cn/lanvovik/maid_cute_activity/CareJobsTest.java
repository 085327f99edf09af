/*
 * Tests drive a simulated World through player actions (held items, right-clicks, block clicks,
 * mouse buttons, keys, chat and ticks). They check the outcome in World.seen, a log of text lines
 * for animations, bubbles, sounds and packets, and in maid stats, effects, inventories and
 * client-side state flags. Each test builds its own World, sets any ModConfig values it needs
 * before acting, and compares heart or favorability before and after. Private helpers build the
 * shared setups: a comb-bound maid asking to be groomed, a chair and table with bread, a meat
 * hook, and an unload followed by a reload. Tests about maids the player does not own pass false
 * as the last spawnMaid argument.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.render.built.GeoBone;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBed;
import com.github.ysbbbbbb.kaleidoscopecookery.block.decoration.ChairBlock;
import com.github.ysbbbbbb.kaleidoscopecookery.block.decoration.TableBlock;
import com.github.ysbbbbbb.kaleidoscopecookery.blockentity.decoration.TableBlockEntity;
import com.github.ysbbbbbb.kaleidoscopecookery.entity.SitEntity;
import com.lance5057.butchercraft.workstations.hook.MeatHookBlock;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.junit.jupiter.api.Test;
import standin.World;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B15 to B22: bell, comb, brush request, holding hands, comfort, eating together, hanging, leash. */
class CareJobsTest {

    /**
     * Only log lines from index from onward are checked. Callers take w.seen.size() as a mark just
     * before an action, so an earlier line for the same maid cannot pass the assertion. For
     * example, with a mark of 10 only entries 10 to the end are searched.
     */
    private static boolean sawSince(World w, int from, String text) {
        return w.seen.subList(from, w.seen.size()).stream().anyMatch(l -> l.contains(text));
    }

    /**
     * getOrCreateStats gives a maid with no stats a fresh record, so this can be read before any
     * stat is set; tests use it for before-and-after deltas.
     */
    private static int heart(EntityMaid maid) {
        return MaidStatsHandler.getOrCreateStats(maid).heart;
    }

    /**
     * The search box spans x and z from -20 to 20 and y from 40 to 90, which covers every maid
     * these tests spawn near the origin at y 64. It matches dropped items by item type only, so
     * any bell on the ground counts.
     */
    private static boolean bellOnGround(World w) {
        return !w.level.getEntitiesOfClass(ItemEntity.class, new AABB(-20, 40, -20, 20, 90, 20),
                e -> e.getItem().is(ModItems.WINE_FOX_BELL.get())).isEmpty();
    }

    /**
     * One sword right-click must produce every result of the theft at once: a dropped bell, the
     * bell-state packet, the client-side bow scaling, weakness, a bubble and a heart loss of
     * exactly 3.
     */
    @Test
    void bellStolenWithSwordAndGivenBack() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        int heart = heart(maid);
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.rightClick(maid);
        assertTrue(bellOnGround(w));
        assertTrue(w.saw("packet maid_cute_activity:maid_bell_state -> client"));
        assertTrue(MaidBellClient.isBowScaled(maid.getId()));
        assertTrue(maid.hasEffect(MobEffects.WEAKNESS));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertEquals(heart - 3, heart(maid));

        // a reload: her persistent data in a fresh maid (empty in-memory state)
        EntityMaid reloaded = w.spawnMaid(2, 64, 0, true);
        // Merging a copy of her persistent data into a new maid that has no in-memory state lets
        // one tick show that the weakness comes back from the saved data alone.
        reloaded.getPersistentData().merge(maid.getPersistentData().copy());
        w.tick();
        assertTrue(reloaded.hasEffect(MobEffects.WEAKNESS));

        // The bell goes back to the first maid, not the reloaded one. That clears her bow scaling
        // and weakness and uses up the held bell.
        w.hold(new ItemStack(ModItems.WINE_FOX_BELL.get()));
        w.rightClick(maid);
        assertFalse(MaidBellClient.isBowScaled(maid.getId()));
        assertFalse(maid.hasEffect(MobEffects.WEAKNESS));
        assertTrue(w.player.getMainHandItem().isEmpty());
    }

    /**
     * She has not been robbed, so the held bell is refused: the stack count stays at 1 and no
     * bubble appears for her.
     */
    @Test
    void bellGivenToMaidWhoStillHasHersIsKept() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.WINE_FOX_BELL.get()));
        w.rightClick(maid);
        assertEquals(1, w.player.getMainHandItem().getCount());
        assertFalse(w.saw("bubble maid#" + maid.getId()));
    }

    @Test
    void robbedMaidBegsPlayerHoldingBell() {
        World w = new World();
        // The config is static and is set before spawning. The begging animation and the approach
        // are still expected within five ticks. Her x falling below her spawn x of 4 shows she
        // moved.
        ModConfig.CONFIG.lostBellAnimEnabled.set(false);
        EntityMaid maid = w.spawnMaid(4, 64, 0, true);
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.rightClick(maid);
        w.hold(new ItemStack(ModItems.WINE_FOX_BELL.get()));
        w.tick(5);
        assertTrue(w.saw("anim 166 maid#" + maid.getId()));
        assertTrue(maid.getX() < 4);
    }

    @Test
    void robbedMaidPullsSpareBellBack() {
        World w = new World();
        // With a one-second pullback, 25 ticks (20 per second) are enough for the pullback to
        // finish before the assertions.
        ModConfig.CONFIG.pullbackBellAnimDurationSeconds.set(1);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.getMaidInv().setStackInSlot(0, new ItemStack(ModItems.WINE_FOX_BELL.get()));
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.rightClick(maid);
        // The pullback starts at the moment of the theft, so its animation is already in the log
        // with no tick in between.
        assertTrue(w.saw("anim 173 maid#" + maid.getId()));
        w.tick(25);
        assertFalse(MaidBellClient.isBowScaled(maid.getId()));
        assertFalse(maid.hasEffect(MobEffects.WEAKNESS));
        assertTrue(maid.getMainHandItem().isEmpty());
    }

    @Test
    void givingHerBellBackCostsOnlyThatBell() {
        World w = new World();
        // The spare is placed in backpack slot 0. The stolen bell is handed back during the
        // pullback, and after 25 ticks the spare must be in her main hand rather than used up.
        ModConfig.CONFIG.pullbackBellAnimDurationSeconds.set(1);
        // given back while she pulls her spare bell: the spare stays hers
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.getMaidInv().setStackInSlot(0, new ItemStack(ModItems.WINE_FOX_BELL.get()));
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.rightClick(maid);
        w.hold(new ItemStack(ModItems.WINE_FOX_BELL.get()));
        w.rightClick(maid);
        w.tick(25);
        assertTrue(maid.getMainHandItem().is(ModItems.WINE_FOX_BELL.get()));

        // given back from the off hand: the main-hand item is left alone
        EntityMaid other = w.spawnMaid(-1, 64, 0, true);
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.rightClick(other);
        w.hold(new ItemStack(Items.COAL, 5));
        w.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.WINE_FOX_BELL.get()));
        // Posting the interaction event directly with OFF_HAND makes the off-hand bell the item
        // handled. The five coal in the main hand must keep their count, and only the off-hand
        // stack is emptied.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(w.player, InteractionHand.OFF_HAND, other));
        assertFalse(other.hasEffect(MobEffects.WEAKNESS));
        assertEquals(5, w.player.getMainHandItem().getCount());
        assertTrue(w.player.getOffhandItem().isEmpty());
    }

    @Test
    void pullbackWithAFullBackpackLosesNothing() {
        World w = new World();
        ModConfig.CONFIG.pullbackBellAnimDurationSeconds.set(1);
        // backpack full: her sword cannot be put away, so she keeps it in hand; a hit, then her bell given back, cannot lose it
        EntityMaid full = w.spawnMaid(4, 64, 0, true);
        // one slot free: her sword takes it, and the two bells left over after the pullback drop at her feet
        EntityMaid oneFree = w.spawnMaid(-4, 64, 0, true);
        // Both maids get the same start: every backpack slot filled with coal, a diamond sword in
        // the main hand and three bells in the off hand. Clearing slot 0 afterwards is the only
        // difference between them.
        for (EntityMaid maid : new EntityMaid[]{full, oneFree}) {
            for (int i = 0; i < maid.getMaidInv().getSlots(); i++) maid.getMaidInv().setStackInSlot(i, new ItemStack(Items.COAL));
            maid.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
            maid.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.WINE_FOX_BELL.get(), 3));
        }
        oneFree.getMaidInv().setStackInSlot(0, ItemStack.EMPTY);
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.rightClick(full);
        w.rightClick(oneFree);
        // The hit comes between the theft and the return, so the sword the full maid still holds
        // goes through a damage event before her bell is given back.
        full.hurt(w.level.damageSources().generic(), 1);
        w.hold(new ItemStack(ModItems.WINE_FOX_BELL.get()));
        w.rightClick(full);
        w.tick(25);
        assertTrue(full.getMainHandItem().is(Items.DIAMOND_SWORD));
        assertTrue(oneFree.getMainHandItem().is(Items.DIAMOND_SWORD));
        // Worked count: three bells in the off hand, one taken up by the pullback, leaves 2. A
        // stack of exactly 2 must lie within one block of her box, because the only free slot now
        // holds her sword.
        assertFalse(w.level.getEntitiesOfClass(ItemEntity.class, oneFree.getBoundingBox().inflate(1),
                e -> e.getItem().is(ModItems.WINE_FOX_BELL.get()) && e.getItem().getCount() == 2).isEmpty());
    }

    @Test
    void bellDropsOnDeath() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // 1000 damage kills her outright, so the bell must drop through the death path and not
        // through a theft.
        maid.hurt(w.level.damageSources().generic(), 1000);
        assertTrue(bellOnGround(w));
    }

    /**
     * KeyMapping.set changes the global pressed state for the GLFW key code. Every press must be
     * released with down false, or the key stays held through later ticks.
     */
    private static void holdKey(int glfwKey, boolean down) {
        KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(glfwKey), down);
    }

    @Test
    void combBindSpotMoveCombAndExit() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.COMB.get()));
        w.rightClick(maid);
        assertTrue(w.saw("已绑定女仆"));

        // The block is clicked at y 63, one below the floor height of 64, so the chosen spot is
        // the block she stands on. 40 ticks give her time to walk there and start the grooming
        // pose.
        BlockPos spot = new BlockPos(3, 63, 0);
        w.level.setBlock(spot, Blocks.STONE.defaultBlockState(), 3);
        w.rightClickBlock(spot);
        w.tick(40);
        assertTrue(w.saw("anim 201 maid#" + maid.getId()));
        assertTrue(BrushClientState.isActive(maid.getId()));

        double x = maid.getX();
        float yaw = maid.getYRot();
        // Both keys are held for 3 ticks. Her x must change and her yaw must rise by exactly 3
        // degrees, one per tick, all driven by the brush control packet to the server.
        holdKey(GLFW.GLFW_KEY_LEFT, true);
        holdKey(GLFW.GLFW_KEY_R, true);
        w.tick(3);
        holdKey(GLFW.GLFW_KEY_LEFT, false);
        holdKey(GLFW.GLFW_KEY_R, false);
        assertTrue(w.saw("packet maid_cute_activity:brush_control -> server"));
        assertTrue(maid.getX() != x);
        assertEquals(yaw + 3, maid.getYRot(), 0.01);

        int heart = heart(maid);
        int favorability = maid.getFavorabilityManager().getFavorability();
        int mark = w.seen.size();
        w.lookAt(maid);
        // A right-click on her, then a right mouse press and release, is one stroke. It logs the
        // brush animation and sound and adds exactly 1 heart and 2 favorability.
        w.rightClick(maid);
        w.mouse(1, 1);
        w.mouse(1, 0);
        assertTrue(sawSince(w, mark, "anim 202 maid#" + maid.getId()));
        assertTrue(sawSince(w, mark, "sound maid_cute_activity:maid_brush"));
        assertEquals(heart + 1, heart(maid));
        assertEquals(favorability + 2, maid.getFavorabilityManager().getFavorability());

        // tail and ear: the client reports the part its bone ray-cast found (no bones are rendered here)
        PacketDistributor.sendToServer(new BrushPartPacket(maid.getUUID(), BrushHandler.PART_TAIL));
        assertTrue(w.saw("anim 203 maid#" + maid.getId()));
        // Setting the happy count to 1 after the tail stroke means a single ear stroke is enough
        // for the happy animation to be expected.
        ModConfig.CONFIG.hairBrushHappyCount.set(1);
        PacketDistributor.sendToServer(new BrushPartPacket(maid.getUUID(), BrushHandler.PART_LEFT_EAR));
        assertTrue(w.saw("anim 208 maid#" + maid.getId()));

        // A crouching right-click ends the mode. It clears the client flag and gives her AI back,
        // which the isNoAi check confirms.
        w.crouch(true);
        w.rightClick(maid);
        assertFalse(BrushClientState.isActive(maid.getId()));
        assertFalse(maid.isNoAi());
    }

    @Test
    void combModeEndsWhenOwnerWalksAway() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.COMB.get()));
        w.rightClick(maid);
        BlockPos spot = new BlockPos(2, 63, 0);
        w.level.setBlock(spot, Blocks.STONE.defaultBlockState(), 3);
        w.rightClickBlock(spot);
        w.tick(20);
        assertTrue(BrushClientState.isActive(maid.getId()));
        // Moving the player to x 40, 39 blocks from her, must end comb mode within a single tick.
        w.player.setPos(40, 64, 0);
        w.tick();
        assertFalse(BrushClientState.isActive(maid.getId()));
    }

    @Test
    void combDoesNothingWhenSwitchedOff() {
        World w = new World();
        // With the feature off, the comb right-click must not even bind her, so the bind message
        // never appears.
        ModConfig.CONFIG.hairBrushEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.COMB.get()));
        w.rightClick(maid);
        assertFalse(w.saw("已绑定女仆"));
    }
    @Test
    void combOnAnotherOwnersMaidTakesNoControl() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, false);
        // She is spawned unowned and then tamed by a second ServerPlayer. The comb right-click and
        // the spot click must neither bind nor start brushing.
        maid.tame(new ServerPlayer(w.server, w.level, "Other"));
        w.hold(new ItemStack(ModItems.COMB.get()));
        w.rightClick(maid);
        BlockPos spot = new BlockPos(3, 63, 0);
        w.level.setBlock(spot, Blocks.STONE.defaultBlockState(), 3);
        w.rightClickBlock(spot);
        assertFalse(w.saw("已绑定女仆"));
        assertFalse(BrushHandler.isBrushActive(maid));
    }
    /** A comb-bound maid 5 blocks away asks to be groomed; the owner right-clicks her and gets the screen. */
    private static EntityMaid brushRequestScreen(World w) {
        // A probability of 1.0 makes the request certain. Day time 10000 is set as her idle hours,
        // and a heart of 50 is set before binding. After binding, the hand is emptied so the later
        // right-click is not taken as comb use. 160 ticks let her decide, send the state packet
        // and walk within 3 blocks.
        ModConfig.CONFIG.brushRequestProbability.set(1.0);
        w.level.setDayTime(10000); // her idle hours
        EntityMaid maid = w.spawnMaid(5, 64, 0, true);
        MaidStatsHandler.setHeart(maid, 50);
        w.hold(new ItemStack(ModItems.COMB.get()));
        w.rightClick(maid);
        w.hold(ItemStack.EMPTY);
        w.tick(160);
        assertTrue(w.saw("packet maid_cute_activity:brush_request_state -> client"));
        assertTrue(BrushRequestClientState.isActive(maid.getId()));
        assertTrue(w.saw("anim 212 maid#" + maid.getId()) || w.saw("anim 213 maid#" + maid.getId()));
        assertTrue(maid.distanceTo(w.player) < 3);
        w.lookAt(maid);
        w.rightClick(maid);
        assertTrue(w.mc.screen instanceof BrushRequestScreen);
        return maid;
    }

    /**
     * The button is chosen by its index among the screen's children. These tests use 0, 1 and 2
     * for the agree, busy and angry outcomes.
     */
    private static void press(World w, int button) {
        ((Button) w.mc.screen.children().get(button)).onPress();
    }

    @Test
    void brushRequestAgreeGroomsOnBed() {
        World w = new World();
        // An 11 by 11 stone floor at y 63, from -2 to 8, gives her ground to walk on between her
        // spawn at x 5 and the bed.
        for (int x = -2; x <= 8; x++) for (int z = -2; z <= 8; z++) w.level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        BlockPos bed = new BlockPos(3, 64, 3);
        // The bed is a stone block carrying a maid bed block entity built from that placed state.
        // The assertion checks she ends up standing on it, with the block below her position equal
        // to the bed.
        w.level.setBlock(bed, Blocks.STONE.defaultBlockState(), 3);
        w.level.setBlockEntity(new TileEntityMaidBed(bed, w.level.getBlockState(bed)));
        EntityMaid maid = brushRequestScreen(w);
        int heart = heart(maid);
        press(w, 0);
        assertTrue(w.saw("packet maid_cute_activity:brush_request_choice -> server"));
        // The 2 hearts are paid as soon as the choice packet arrives, before any tick.
        assertEquals(heart + 2, heart(maid));
        w.tick(60);
        assertEquals(bed, maid.blockPosition().below());
        assertTrue(w.saw("anim 201 maid#" + maid.getId()));
        assertTrue(BrushClientState.isActive(maid.getId()));
    }

    @Test
    void brushRequestBusy() {
        World w = new World();
        EntityMaid maid = brushRequestScreen(w);
        int heart = heart(maid);
        press(w, 1);
        // Answering busy costs 2 hearts and logs a single reaction animation, with no walk.
        assertEquals(heart - 2, heart(maid));
        assertTrue(w.saw("anim 214 maid#" + maid.getId()));
    }

    @Test
    void brushRequestAngryMakesHerFlee() {
        World w = new World();
        EntityMaid maid = brushRequestScreen(w);
        int heart = heart(maid);
        press(w, 2);
        assertEquals(heart - 5, heart(maid));
        // The loop runs for at most 400 ticks and stops once her request state clears. She must
        // then be more than 6 blocks from the player.
        for (int t = 0; t < 400 && BrushRequestClientState.isActive(maid.getId()); t++) w.tick();
        assertFalse(BrushRequestClientState.isActive(maid.getId()));
        assertTrue(maid.distanceTo(w.player) > 6);
    }
    /** What the renderer's bone capture (BrushBoneMixin) records for her: one bone with one cube around her middle. */
    private static void renderBone(World w, EntityMaid maid, String boneName) {
        // The cube starts at (-0.3, 0.5, -0.3) with edges 0.6, 0.8 and 0.6, so it spans y 0.5 to
        // 1.3 above her feet. Translating by her position minus the camera position puts the
        // capture in the same camera-relative space that rendering uses.
        GeoBone bone = new GeoBone(boneName);
        bone.cubes().addCube(new Vector3f(-0.3F, 0.5F, -0.3F), new Vector3f(0.6F, 0, 0), new Vector3f(0, 0.8F, 0), new Vector3f(0, 0, 0.6F));
        AnimatedGeoModel model = new AnimatedGeoModel();
        model.topLevelBones().add(new AnimatedGeoBone(bone));
        PoseStack pose = new PoseStack();
        Vec3 cam = w.mc.gameRenderer.getMainCamera().getPosition();
        pose.translate(maid.getX() - cam.x, maid.getY() - cam.y, maid.getZ() - cam.z);
        BrushBoneCache.capture(maid.getId(), pose, model);
    }

    /**
     * A right press on her arm bone pays 2 hearts at once. After 20 ticks the hand-holding
     * animation, a bubble, the client flag and a movement speed below the base value are all
     * expected.
     */
    @Test
    void holdHandsWhileRightMouseHeldOnHerArm() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1.5, 64, 0, true);
        int heart = heart(maid);
        w.lookAt(maid, 0.5);
        renderBone(w, maid, "LeftArm");
        w.mouse(1, 1);
        assertEquals(heart + 2, heart(maid));
        w.tick(20);
        assertTrue(w.saw("anim 209 maid#" + maid.getId()));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(HoldHandClientState.isActive(maid.getId()));
        AttributeInstance speed = w.player.getAttribute(Attributes.MOVEMENT_SPEED);
        assertTrue(speed.getValue() < speed.getBaseValue());

        // After release, one tick must end hand-holding on both sides. The player's speed must
        // equal the base value again within 1e-9, and her animation must change away from
        // hand-holding.
        w.mouse(1, 0);
        w.tick();
        assertFalse(HoldHandClientState.isActive(maid.getId()));
        assertEquals(speed.getBaseValue(), speed.getValue(), 1e-9);
        assertFalse(HoldHandHandler.isHoldHandActive(maid));
        assertTrue(maid.animationId != 209);
    }

    @Test
    void holdHandSlowEndsWhenSheIsUnloaded() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1.5, 64, 0, true);
        w.lookAt(maid, 0.5);
        renderBone(w, maid, "LeftArm");
        w.mouse(1, 1);
        w.tick();
        AttributeInstance speed = w.player.getAttribute(Attributes.MOVEMENT_SPEED);
        assertTrue(speed.getValue() < speed.getBaseValue());
        // Removing her as unloaded-to-chunk must still undo the player's slowdown on the next
        // tick, even though the hand-holding was never released.
        maid.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        w.tick();
        assertEquals(speed.getBaseValue(), speed.getValue(), 1e-9);
    }

    @Test
    void holdHandNeedsAnEmptyHand() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1.5, 64, 0, true);
        // Any held item, here coal, blocks hand-holding, so the animation is not logged even after
        // two ticks.
        w.hold(new ItemStack(Items.COAL));
        w.lookAt(maid, 0.5);
        renderBone(w, maid, "LeftArm");
        w.mouse(1, 1);
        w.tick(2);
        assertFalse(w.saw("anim 209 maid#" + maid.getId()));
    }
    /**
     * Sets all three stats in one call, so a test can make exactly one of them high or low.
     */
    private static void stats(EntityMaid maid, int heart, int food, int sleep) {
        MaidStatsHandler.setHeart(maid, heart);
        MaidStatsHandler.setFood(maid, food);
        MaidStatsHandler.setSleep(maid, sleep);
    }

    @Test
    void comfortOwnerWithRequestPaper() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(3, 64, 0, true);
        // Heart, food and sleep are all at 80. 200 ticks are enough for her to walk from x 3, play
        // the comfort animation and give the player both strength and regeneration.
        stats(maid, 80, 80, 80);
        w.hold(new ItemStack(ModItems.REQUST_PAPER.get()));
        w.rightClick(maid);
        w.tick(200);
        assertTrue(w.saw("anim 179 maid#" + maid.getId()));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(w.player.hasEffect(MobEffects.DAMAGE_BOOST));
        assertTrue(w.player.hasEffect(MobEffects.REGENERATION));
    }

    @Test
    void comfortOwnerByChatRefusedAtLowHeart() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        // With heart at 5 the chat request is refused. A bubble is logged but no comfort
        // animation, and within 40 ticks she moves more than 4 blocks from the player.
        stats(maid, 5, 80, 80);
        w.lookAt(maid);
        assertFalse(w.chat("#求摸头"));
        w.tick(40);
        assertFalse(w.saw("anim 179 maid#" + maid.getId()));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(maid.distanceTo(w.player) > 4);
        assertFalse(w.player.hasEffect(MobEffects.DAMAGE_BOOST));
    }

    @Test
    void comfortRefusedOnSecondAskGivesHerWorkBack() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(5, 64, 0, true);
        maid.setTask(TaskManager.findTask(TaskAttack.UID).orElseThrow());
        stats(maid, 80, 80, 80);
        w.hold(new ItemStack(ModItems.REQUST_PAPER.get()));
        w.rightClick(maid); // she sets her work aside and walks over
        // Dropping her food to 5 between the two clicks is what turns the second click into a
        // refusal. The task check then shows the attack task she set aside was given back.
        MaidStatsHandler.setFood(maid, 5);
        w.rightClick(maid); // hungry now, she refuses
        assertEquals(TaskAttack.UID, maid.getTask().getUid());
    }

    @Test
    void requestPaperOnSomeoneElsesMaidDoesNothing() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(3, 64, 0, false);
        // All stats are high, so the only reason nothing happens is that she is not the player's
        // maid.
        stats(maid, 80, 80, 80);
        w.hold(new ItemStack(ModItems.REQUST_PAPER.get()));
        w.rightClick(maid);
        w.tick(200);
        assertFalse(w.saw("anim 179 maid#" + maid.getId()));
        assertFalse(w.player.hasEffect(MobEffects.DAMAGE_BOOST));
    }
    /** A Kaleidoscope Cookery chair at (2,64,0) facing east to a table at (3,64,0) with two breads on it. */
    private static TableBlockEntity diningSet(World w) {
        // A 10 by 10 floor at y 63, from -3 to 6, covers both the maid's spawn at (1, 64, 3) and
        // the dining set. The table's block entity is built from the already placed table state
        // and then installed.
        for (int x = -3; x <= 6; x++) for (int z = -3; z <= 6; z++) w.level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        ChairBlock chair = new ChairBlock(BlockBehaviour.Properties.of());
        w.level.setBlock(new BlockPos(2, 64, 0), chair.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST), 3);
        BlockPos tablePos = new BlockPos(3, 64, 0);
        w.level.setBlock(tablePos, new TableBlock(BlockBehaviour.Properties.of()).defaultBlockState(), 3);
        TableBlockEntity table = new TableBlockEntity(tablePos, w.level.getBlockState(tablePos));
        table.getItems().setStackInSlot(0, new ItemStack(Items.BREAD, 2));
        w.level.setBlockEntity(table);
        return table;
    }

    @Test
    void eatTogetherSeatsMaidAndSheEatsTheBreadWhenOwnerEats() {
        World w = new World();
        TableBlockEntity table = diningSet(w);
        EntityMaid maid = w.spawnMaid(1, 64, 3, true);
        MaidStatsHandler.setHeart(maid, 80);
        // With heart at 80 the chat command seats her straight away. The two breads must stay
        // untouched while only she is seated.
        assertFalse(w.chat("#开饭啦"));
        w.tick(60);
        assertTrue(maid.getVehicle() instanceof SitEntity);
        assertEquals(2, table.getItems().getStackInSlot(0).getCount());

        // Food level 10 is low enough for the player to eat. Ten ticks after the player starts
        // eating, she must have taken one bread (2 down to 1) and be eating.
        w.player.getFoodData().setFoodLevel(10); // hungry enough to eat
        w.hold(new ItemStack(Items.BREAD));
        w.use();
        w.tick(10);
        assertEquals(1, table.getItems().getStackInSlot(0).getCount());
        assertTrue(maid.isUsingItem());
        // each bread takes its eating time; with the table empty she thanks and leaves the seat
        w.tick(80);
        assertTrue(w.player.getMainHandItem().isEmpty());
        assertTrue(table.getItems().getStackInSlot(0).isEmpty());
        assertFalse(maid.isUsingItem());
        assertFalse(maid.isPassenger());
    }

    /** A low-heart maid follows on a rope after #开饭啦; the owner's right-click opens the invite screen. */
    private static EntityMaid eatTogetherInvite(World w) {
        EntityMaid maid = w.spawnMaid(3, 64, 3, true);
        MaidStatsHandler.setHeart(maid, 5);
        w.chat("#开饭啦");
        w.tick(20);
        assertTrue(w.saw("anim 174 maid#" + maid.getId()));
        w.lookAt(maid);
        w.rightClick(maid);
        assertTrue(w.mc.screen instanceof EatTogetherInviteScreen);
        return maid;
    }

    @Test
    void eatTogetherInviteAgreed() {
        World w = new World();
        diningSet(w);
        EntityMaid maid = eatTogetherInvite(w);
        press(w, 0);
        assertTrue(w.saw("packet maid_cute_activity:eat_together_choice -> server"));
        // After agreeing, 60 ticks let her reach the chair and sit on the sit entity.
        w.tick(60);
        assertTrue(maid.getVehicle() instanceof SitEntity);
    }

    @Test
    void eatTogetherInviteRefused() {
        World w = new World();
        diningSet(w);
        EntityMaid maid = eatTogetherInvite(w);
        int heart = heart(maid);
        press(w, 1);
        // Refusing costs 1 heart at once. After 60 ticks she is not seated and is more than 5
        // blocks away.
        assertEquals(heart - 1, heart(maid));
        w.tick(60);
        assertFalse(maid.isPassenger());
        assertTrue(maid.distanceTo(w.player) > 5);
    }
    private static BlockPos meatHook(World w) {
        // The hook sits at y 66, two blocks above the floor height of 64 where the maids are
        // spawned.
        BlockPos hook = new BlockPos(2, 66, 0);
        w.level.setBlock(hook, new MeatHookBlock().defaultBlockState(), 3);
        return hook;
    }

    @Test
    void hangOnMeatHookStruggleAndRelease() {
        World w = new World();
        BlockPos hook = meatHook(w);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.setLeashedTo(w.player, true);
        // With an empty hand, the hook click must hang the leashed maid, log the hang animation
        // and take the leash off her. The click result is expected to be false.
        assertFalse(w.rightClickBlock(hook));
        assertTrue(w.saw("anim 152 maid#" + maid.getId()));
        assertFalse(maid.isLeashed());

        int mark = w.seen.size();
        // Hitting her while she hangs logs the struggle animation and a bubble in the next tick;
        // the mark keeps earlier bubbles from counting.
        w.attack(maid);
        w.tick();
        assertTrue(sawSince(w, mark, "anim 153 maid#" + maid.getId()));
        assertTrue(sawSince(w, mark, "bubble maid#" + maid.getId()));

        mark = w.seen.size();
        // Removing the hook block must end the hang on the next tick and log animation 0 for her.
        w.level.removeBlock(hook, false);
        w.tick();
        assertFalse(HangMaidHandler.isHangActive(maid));
        assertTrue(sawSince(w, mark, "anim 0 maid#" + maid.getId()));
    }

    @Test
    void hangOnMeatHookWithLead() {
        World w = new World();
        BlockPos hook = meatHook(w);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.setLeashedTo(w.player, true);
        w.hold(new ItemStack(Items.LEAD));
        // With a lead in hand, the hook click goes through the hang-type path instead: it logs
        // animation 155 and sets the hang-type flag.
        w.rightClickBlock(hook);
        assertTrue(w.saw("anim 155 maid#" + maid.getId()));
        assertTrue(HangTypeHandler.isHangTypeActive(maid));
    }

    /** Her chunk unloads (the game saves her, then she leaves) until the cleanup forgets her, then she is loaded from that save. */
    private static EntityMaid unloadAndLoad(World w, EntityMaid maid) {
        // Her persistent data is copied before removal, as the save would capture it. 200 ticks
        // let the cleanup drop its in-memory entry. The new maid gets the same UUID, the saved
        // data and the same owner before being added to the level.
        CompoundTag saved = maid.getPersistentData().copy();
        maid.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        w.tick(200);
        EntityMaid loaded = new EntityMaid(w.level);
        loaded.setUUID(maid.getUUID());
        loaded.getPersistentData().merge(saved);
        loaded.tame(w.player);
        w.level.addFreshEntity(loaded);
        return loaded;
    }

    @Test
    void hungMaidGetsHerWorkBackAfterAReload() {
        // empty hand: hung by HangMaidHandler; lead: by HangTypeHandler
        for (ItemStack held : new ItemStack[]{ItemStack.EMPTY, new ItemStack(Items.LEAD)}) {
            World w = new World();
            ModConfig.CONFIG.mercyEnabled.set(false);
            BlockPos hook = meatHook(w);
            BlockPos otherHook = new BlockPos(-2, 66, 0);
            w.level.setBlock(otherHook, new MeatHookBlock().defaultBlockState(), 3);
            w.hold(held);
            EntityMaid maid = w.spawnMaid(1, 64, 0, true);
            maid.setTask(new TaskAttack());
            maid.setLeashedTo(w.player, true);
            // The attack task is set before the hang, so after the reload and the hook's removal
            // it should come back as her task.
            w.rightClickBlock(hook);
            // a second hung maid stays loaded, so the hang cleanup keeps running
            EntityMaid other = w.spawnMaid(-1, 64, 0, true);
            other.setLeashedTo(w.player, true);
            w.rightClickBlock(otherHook);

            EntityMaid loaded = unloadAndLoad(w, maid);
            w.tick();
            w.level.removeBlock(hook, false);
            w.tick();
            assertEquals(TaskAttack.UID, loaded.getTask().getUid(), "held " + held);
        }
    }

    @Test
    void meatHookWithoutLeashedMaidDoesNothing() {
        World w = new World();
        BlockPos hook = meatHook(w);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // With no maid on a leash, the hook click does not start a hang, and its result is
        // expected to be true.
        assertTrue(w.rightClickBlock(hook));
        assertFalse(HangMaidHandler.isHangActive(maid));
    }
    @Test
    void leashedMaidRopeLinesAndHeartCost() {
        World w = new World();
        // The heart cooldown and the speaking interval are both 1 second and the interaction
        // cooldown is 3, so within 50 ticks she can lose at least 2 hearts.
        ModConfig.CONFIG.leashHeartCostCooldownSeconds.set(1);
        ModConfig.CONFIG.leashSpeakIntervalSeconds.set(1);
        ModConfig.CONFIG.leashInteractionCooldownSeconds.set(3);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        EntityMaid friend = w.spawnMaid(-2, 64, 0, true);
        int heart = heart(maid);
        int friendHeart = heart(friend);
        w.hold(new ItemStack(Items.LEAD));
        w.rightClick(maid);
        assertTrue(maid.isLeashed());
        w.tick(50);
        assertTrue(w.saw("anim 156 maid#" + maid.getId()));
        assertTrue(w.saw("bubble maid#" + maid.getId()));
        assertTrue(heart(maid) <= heart - 2);
        // The friend's heart is stored before each tick, so when her bubble first appears the
        // stored value is her heart from just before that tick. The check then expects a cost of
        // exactly 1.
        for (int t = 0; t < 100 && !w.saw("bubble maid#" + friend.getId()); t++) {
            friendHeart = heart(friend);
            w.tick();
        }
        assertTrue(w.saw("bubble maid#" + friend.getId()));
        assertEquals(friendHeart - 1, heart(friend));
    }

    @Test
    void leashedDuringHerHelloWaveGetsTheRope() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.tick();
        // After one tick her animation is 100. Being leashed 5 ticks later must replace it with
        // the rope animation 156 rather than wait for the wave to finish.
        assertEquals(100, maid.animationId);
        w.hold(new ItemStack(Items.LEAD));
        w.rightClick(maid);
        w.tick(5);
        assertEquals(156, maid.animationId);
    }

    @Test
    void leashSwitchedOffNoRope() {
        World w = new World();
        // With leashing off, the lead still does its normal job, but 50 ticks pass with no rope
        // animation logged.
        ModConfig.CONFIG.leashEnabled.set(false);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(Items.LEAD));
        w.rightClick(maid);
        w.tick(50);
        assertFalse(w.saw("anim 156 maid#" + maid.getId()));
    }
}
