/*
 * Boots a world, then drives player actions (key presses, clicks, ticks and rendered frames)
 * against spawned maids and checks what the mod's mixins change: which mixins were applied,
 * animation ids and controller clips, bone scales and pose counts, packets, sounds and drawn
 * vertex counts. Each test builds its own World. Tests that touch shared static state, such as the
 * GeckoLib animation cache, the anim-book model list, the More Animation flag, hold-hand state,
 * key bindings or free cam, undo it in a finally block. A bone that counts rotations and a buffer
 * that counts vertices let the assertions observe rendering from inside the test.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidStealEdibleUseTask;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.edible.MaidEdibleBlockAction;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.PlayState;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.ILoopType;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;
import com.lance5057.butchercraft.workstations.hook.MeatHookBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import cn.lanvovik.maid_cute_activity.config.ModConfig;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.CakeBlock;
import org.joml.Vector3f;
import java.lang.reflect.Field;
import java.util.List;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller.AnimationController;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.render.built.GeoBone;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.minecraft.world.entity.ai.behavior.RandomStroll;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.World;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mixins applied by the stand-in loader, and the jobs that run through them (D1-D6, B14, C8, C12). */
class MixinJobsTest {
    @Test
    void bootAppliesEveryMixinOfTheMainConfig() {
        // Building the World boots the loader, so the applied-mixin list is filled before it is
        // read.
        new World();
        // Joining the names into one string lets each check be a plain substring search.
        String applied = String.join("\n", Launcher.appliedMixins());
        for (String mixin : new String[]{"CakeBlockMixin", "CakeEdibleMixin", "EntityMaidPlaySoundMixin", "FavorabilityManagerMixin",
                "HoldHandSprintMixin", "LivingEntityAccessor", "LivingEntityIsInWallMixin", "MaidAnimationMessageAccessor",
                "MaidBedTaskWineFoxFurMixin", "MaidStealEdibleUseTaskMixin", "PlayerSleepEnoughMixin", "RandomStrollMixin",
                "AnimationManagerMixin", "AnimationProcessorMixin", "BlockEntityWithoutLevelRendererWineFoxFurMixin", "BrushBoneMixin",
                "GuiNightRaidMixin", "MaidAnimationPackageMixin", "NightRaidLocalPlayerMixin", "PlayerPalmSwingMixin"}) {
            // The trailing " -> " is part of the searched text, so a match needs the mixin name
            // followed by that arrow, not the bare name alone.
            assertTrue(applied.contains(mixin + " -> "), mixin);
        }
        // No More Animation container is added here, so the mixin named in this check must not
        // appear in the applied list.
        assertFalse(applied.contains("GameLostAnimationMixin"), "More Animation is absent: its mixins are skipped");
    }

    @Test
    void petHeadPlaysOnTheNextFrame() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.lookAt(maid);
        // Pressing the key while looking at the maid sets her animation id at once, but the clip
        // itself starts only when a frame is rendered.
        w.press(PetHeadAnimClient.getPetHeadKey());
        assertEquals(105, maid.animationId);
        w.frame();
        // The "misc" controller is the one whose current clip is checked; its first raw entry must
        // be named pet_head.
        AnimationController<?> misc = w.animatable(maid).getController("misc");
        assertEquals("pet_head", misc.getCurrentAnimationBuilder().getRawAnimationList().get(0).animationName());
        assertNotNull(misc.getCurrentAnimation(), "the clip is injected from the mod's animation file");
    }

    @Test
    void petHeadPlaysAgainAfterAResourceReload() {
        World w = new World();
        EntityMaid first = w.spawnMaid(1, 64, 0, true);
        w.lookAt(first);
        w.press(PetHeadAnimClient.getPetHeadKey());
        w.frame();
        // a resource reload: the cache holds a fresh animation file for the model, without the injected clip
        ResourceLocation location = w.animatable(first).getAnimationFileLocation();
        // Map.put returns the previous file; it is kept so the finally block can put it back and
        // later tests see the original cache.
        AnimationFile loaded = GeckoLibCache.getInstance().getAnimations().put(location, new AnimationFile());
        try {
            // A second maid is spawned so the pet-head press goes through a fresh lookup against
            // the replaced, empty animation file.
            EntityMaid second = w.spawnMaid(-1, 64, 0, true);
            w.lookAt(second);
            w.press(PetHeadAnimClient.getPetHeadKey());
            w.frame();
            assertNotNull(w.animatable(second).getController("misc").getCurrentAnimation(), "pet_head is injected into the reloaded file");
        } finally {
            GeckoLibCache.getInstance().getAnimations().put(location, loaded);
        }
    }

    @Test
    void animBookExcludedModelDropsCustomAnimationPackets() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.setModelId("touhou_little_maid:anim_book_excluded");
        // toggleModel flips the model's entry, so calling it once here and once in the finally
        // block leaves the list as it was.
        AnimBookData.toggleModel(maid.getModelId());
        try {
            w.lookAt(maid);
            w.press(PetHeadAnimClient.getPetHeadKey());
            // The request still reaches the server, but no animation broadcast for this maid is
            // seen and her id stays 0.
            assertTrue(w.saw("packet maid_cute_activity:pet_head -> server"));
            assertFalse(w.saw("anim 105 maid#" + maid.getId()));
            assertEquals(0, maid.animationId, "the client drops the custom animation");
        } finally {
            AnimBookData.toggleModel(maid.getModelId());
        }
    }

    @Test
    void moreAnimationStateClearedOnTheClientWhileHerOwnAnimationPlays() throws Exception {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // The static field is read by reflection because the test has to reset it from outside the
        // class.
        Field loaded = WineFoxMoreAnimationCompat.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // The compat's mod id is added to the mod list before the cached field is cleared, so
        // whatever value it takes next is worked out with the mod present.
        ModList.get().add(new ModContainer(WineFoxMoreAnimationCompat.MORE_ANIMATION_MOD_ID));
        // A null static value is set so the field no longer holds the value from earlier tests;
        // the finally block sets Boolean.FALSE instead, not null.
        loaded.set(null, null);
        try {
            // A pending More Animation action is put in the maid's persistent data so the test can
            // check that the pet-head press removes it.
            maid.getPersistentData().putString("moreanimation_active_action", "wave");
            w.lookAt(maid);
            w.press(PetHeadAnimClient.getPetHeadKey());
            // After the press, the maid's UUID is suppressed in the compat and the active-action
            // key is gone from her persistent data.
            assertTrue(WineFoxMoreAnimationCompat.isSuppressed(maid.getUUID()));
            assertFalse(maid.getPersistentData().contains("moreanimation_active_action"));
        } finally {
            loaded.set(null, Boolean.FALSE);
        }
    }

    @Test
    void stolenBellHidesTheBowUntilItIsBack() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // A model holding only a "bow" bone is installed so that the bow's scale can be read
        // straight after a frame.
        AnimatedGeoModel model = new AnimatedGeoModel();
        AnimatedGeoBone bow = new AnimatedGeoBone(new GeoBone("bow"));
        model.topLevelBones().add(bow);
        w.animatable(maid).setCurrentModel(model);
        // Right-clicking with an iron sword must leave the bow scaled to 0 after the next frame;
        // the assertion messages print the animation id and current clip to help when it fails.
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.rightClick(maid);
        w.frame();
        assertTrue(MaidBellClient.isBowScaled(maid.getId()), "anim " + maid.animationId);
        assertEquals(0, bow.scaleX, "anim " + maid.animationId + " " + w.animatable(maid).getController("misc").getCurrentAnimation());
        // Right-clicking again with the wine fox bell must bring the bow's scale back to 1.
        w.hold(new ItemStack(ModItems.WINE_FOX_BELL.get()));
        w.rightClick(maid);
        w.frame();
        assertEquals(1, bow.scaleX, "the bow is back with the bell");
    }

    @Test
    void nightRaidKeepsTheSleeperFromSleepingLongEnough() {
        World w = new World();
        w.spawnMaid(2, 64, 0, true);
        w.level.setDayTime(14000);
        w.player.startSleeping(new BlockPos(0, 64, 0));
        w.tick(101);
        // After 101 ticks the sleep timer is at least 100, yet isSleepingLongEnough stays false
        // while a maid is nearby.
        assertTrue(w.player.isSleeping() && w.player.getSleepTimer() >= 100);
        assertFalse(w.player.isSleepingLongEnough());
        // The local player is also put to sleep so that the Gui render below takes the sleeping
        // path; no draw calls may be recorded.
        w.localPlayer.startSleeping(new BlockPos(0, 64, 0));
        GuiGraphics g = new GuiGraphics();
        // The delta tracker is passed as null; the check only needs the Gui's recorded draw calls.
        new Gui(w.mc).render(g, null);
        assertTrue(g.calls.isEmpty(), "no sleep overlay during the raid: " + g.calls);
    }

    @Test
    void holdingHandsStopsSprintAndStroll() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // Strolling triggers before the hold, which shows that the later false comes from the hold
        // and not from the setup.
        assertTrue(RandomStroll.stroll(1).trigger(w.level, maid, 0));
        PacketDistributor.sendToServer(new HoldHandStartPacket(maid.getUUID(), HoldHandHandler.SIDE_LEFT));
        try {
            assertFalse(RandomStroll.stroll(1).trigger(w.level, maid, 0), "no wandering off while holding hands");
            w.localPlayer.setSprinting(true);
            // Setting sprint on the local player has no effect while the hold is active.
            assertFalse(w.localPlayer.isSprinting());
        } finally {
            // The end packet is sent in finally so the hold is ended even when an assertion fails.
            PacketDistributor.sendToServer(new HoldHandEndPacket(maid.getUUID()));
        }
    }

    @Test
    void silencedMaidVoiceIsCancelled() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.SILENCES_STICK.get()));
        // Attacking with the silences stick silences the maid, and that attack may log events of
        // its own.
        w.attack(maid);
        // Clearing the seen log first means only the sound played after it can match.
        w.seen.clear();
        maid.playSound(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid_idle")), 1, 1);
        assertFalse(w.saw("sound touhou_little_maid:maid_idle"), String.valueOf(w.seen));
    }

    @Test
    void cakeBiteNearAMaidStartsHerGuard() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, false);
        BlockPos cake = new BlockPos(1, 64, 1);
        w.level.setBlock(cake, Blocks.CAKE.defaultBlockState(), 3);
        // A food level below full lets the vanilla cake accept the bite, so the use call really
        // eats a slice.
        w.player.getFoodData().setFoodLevel(10);
        // The cake is used by hand, not with an item, hitting its top face at the block centre.
        w.level.getBlockState(cake).useWithoutItem(w.level, w.player, new BlockHitResult(Vec3.atCenterOf(cake), Direction.UP, cake, false));
        assertTrue(FoodGuardHandler.isGuardEventActive(maid));
    }

    @Test
    void entertainmentCountsInHerStats() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // The heart stat is read before the bookshelf favorability change, so the check only needs
        // it to rise, not to reach a set value.
        int before = MaidStatsHandler.getOrCreateStats(maid).heart;
        maid.getFavorabilityManager().apply(Type.BOOKSHELF);
        assertTrue(MaidStatsHandler.getOrCreateStats(maid).heart > before);
    }

    @Test
    void scareOverlayPlaysOverPetHead() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.attack(maid);
        w.lookAt(maid);
        w.press(PetHeadAnimClient.getPetHeadKey());
        w.frame();
        assertEquals("pet_head", w.animatable(maid).getController("misc").getCurrentAnimationBuilder().getRawAnimationList().get(0).animationName());
        AnimationController<?> overlay = w.animatable(maid).getController(ScareAnimClient.PARALLEL_SLOT_NAME);
        // The parallel overlay controller must be running (CONTINUE) with the scare clip while
        // misc still plays pet_head.
        assertEquals(PlayState.CONTINUE, overlay.getLastPlayState());
        assertEquals("scare", overlay.getCurrentAnimationBuilder().getRawAnimationList().get(0).animationName());
    }

    /** A bone that counts the controllers that posed it. */
    private static final class Bone extends AnimatedGeoBone {
        int posed;

        Bone(String name) {
            super(new GeoBone(name));
        }

        @Override
        public void setRotation(float x, float y, float z) {
            posed++;
            super.setRotation(x, y, z);
        }
    }

    /** Gives the maid a model of these bones whose animation file has a pre_parallel0 layer (as a tail wag). */
    private static void model(World w, EntityMaid maid, AnimatedGeoBone... bones) {
        // The model id includes the entity id so that each maid gets her own id; it is set before
        // the animation file location is read, so the layer goes into the file for that id.
        maid.setModelId("touhou_little_maid:mixin_test_" + maid.getId());
        AnimatedGeoModel model = new AnimatedGeoModel();
        model.topLevelBones().addAll(List.of(bones));
        w.animatable(maid).setCurrentModel(model);
        // The looping layer named pre_parallel0 is placed in the cached file for that location,
        // which is where the animation code looks for it.
        Animation layer = new Animation();
        layer.loop = ILoopType.EDefaultLoopTypes.LOOP;
        GeckoLibCache.getInstance().getAnimations().get(w.animatable(maid).getAnimationFileLocation()).putAnimation("pre_parallel0", layer);
    }

    @Test
    void foxTotemShowsTheFoxAndHidesTheBody() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        Bone fox = new Bone("FOX");
        Bone body = new Bone("AllBody");
        model(w, maid, fox, body);
        // The fox totem goes into bauble slot 0; one tick lets the maid see it and one frame
        // applies the bone scales.
        maid.getMaidBauble().insertItem(0, new ItemStack(ModItems.FOX_TOTEM.get()), false);
        // The expected result is FOX at scale 1 while AllBody is scaled to 0 on both checked axes.
        w.tick();
        w.frame();
        assertEquals(1, fox.scaleX);
        assertEquals(0, body.scaleX);
        assertEquals(0, body.scaleY);
    }

    @Test
    void combBrushingKeepsTheTailLayerOffTheTail() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        Bone tail = new Bone("Tail");
        Bone head = new Bone("Head");
        model(w, maid, tail, head);
        w.hold(new ItemStack(ModItems.COMB.get()));
        // Right-clicking with the comb and then right-clicking the stone block starts the
        // brushing; 40 ticks later her animation id must be 201.
        w.rightClick(maid);
        BlockPos spot = new BlockPos(3, 63, 0);
        w.level.setBlock(spot, Blocks.STONE.defaultBlockState(), 3);
        w.rightClickBlock(spot);
        w.tick(40);
        assertEquals(201, maid.animationId);
        w.frame();
        // Both bones are rotated by the main clip, and the pre_parallel0 layer rotates the head
        // once more but not the tail, so the tail ends one count below the head.
        assertEquals(head.posed - 1, tail.posed, "pre_parallel0 poses the head but not the tail");
    }

    @Test
    void leashedMaidsitDropsTheArmsFromTheMainClip() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        Bone arm = new Bone("LeftArm");
        Bone head = new Bone("Head");
        model(w, maid, arm, head);
        w.hold(new ItemStack(Items.LEAD));
        // The lead leashes her; the blaze rod right-click must then give animation id 102 while
        // she is still leashed.
        w.rightClick(maid);
        w.hold(new ItemStack(Items.BLAZE_ROD));
        w.rightClick(maid);
        assertTrue(maid.isLeashed());
        assertEquals(102, maid.animationId);
        w.frame();
        // The arm ends one rotation count below the head because the main clip does not pose the
        // arm during this leashed sit.
        assertEquals(head.posed - 1, arm.posed, "the maidsit clip on main leaves the arms to the leash pose");
    }

    @Test
    void armBonesCapturedInAFrameTakeTheHoldHandClick() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        AnimatedGeoBone arm = new AnimatedGeoBone(new GeoBone("LeftArm"));
        // A cube gives the bare arm bone a box to hit, about 0.8 wide and deep and 1.8 tall, so
        // the click can find it.
        arm.geoBone().cubes().addCube(new Vector3f(-0.4F, 0, -0.4F), new Vector3f(0.8F, 0, 0), new Vector3f(0, 1.8F, 0), new Vector3f(0, 0, 0.8F));
        model(w, maid, arm);
        // The frame records the arm's placement; the press and then release of mouse button 1
        // afterwards must send the hold-hand start packet.
        w.lookAt(maid, 0.5);
        w.frame();
        w.mouse(1, 1);
        w.mouse(1, 0);
        assertTrue(w.saw("packet maid_cute_activity:hold_hand_start -> server"));
    }

    @Test
    void freeCamKeepsTheBodyStill() {
        World w = new World();
        w.spawnMaid(2, 64, 0, true);
        w.level.setDayTime(14000);
        w.player.startSleeping(new BlockPos(0, 64, 0));
        // Ticks continue until the in-bed chat screen opens, up to 200 ticks, so the test does not
        // loop forever if the screen never appears.
        for (int t = 0; t < 200 && !(w.mc.screen instanceof InBedChatScreen); t++) w.tick();
        // The free-cam button is found by its message text; orElseThrow fails the test if no such
        // button is on the screen.
        Button freeCam = w.mc.screen.children().stream().filter(c -> c instanceof Button b
                && b.getMessage().getString().contains("free_cam")).map(c -> (Button) c).findFirst().orElseThrow();
        freeCam.onPress();
        try {
            assertTrue(NightRaidClientState.isFreeCamActive());
            // With forward and sneak held during free cam, one tick must leave the body neither
            // crouching nor moving forward.
            w.mc.options.keyUp.setDown(true);
            w.mc.options.keyShift.setDown(true);
            w.tick();
            assertFalse(w.localPlayer.isShiftKeyDown(), "the body does not crouch");
            assertEquals(0, w.localPlayer.input.forwardImpulse, "the body does not walk");
        } finally {
            // The keys are released and free cam stopped in finally so the key state and free cam
            // do not leak into later tests.
            w.mc.options.keyUp.setDown(false);
            w.mc.options.keyShift.setDown(false);
            NightRaidClient.stopFreeCam();
        }
    }

    @Test
    void palmSwingsTheArmSideways() {
        World w = new World();
        w.hold(new ItemStack(ModItems.PALM.get()));
        HumanoidModel<LivingEntity> model = new HumanoidModel<>();
        // An attack time of 0.25 is a point partway through a swing; with the palm held, the right
        // arm must end at xRot -1.4 and yRot -0.6 within 1e-5.
        model.attackTime = 0.25F;
        model.setupAnim(w.localPlayer, 0, 0, 0, 0, 0);
        assertEquals(-1.4F, model.rightArm.xRot, 1e-5);
        assertEquals(-0.6F, model.rightArm.yRot, 1e-5);
    }

    @Test
    void hungMaidInsideABlockDoesNotSuffocate() {
        World w = new World();
        BlockPos hook = new BlockPos(2, 66, 0);
        w.level.setBlock(hook, new MeatHookBlock().defaultBlockState(), 3);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // The leash is needed before the hook click, since hanging is checked on a leashed maid.
        maid.setLeashedTo(w.player, true);
        w.rightClickBlock(hook);
        assertTrue(HangMaidHandler.isHangActive(maid));
        // If hanging does not already put her eye inside a block, a stone block is placed at her
        // eye position so the in-wall check holds either way.
        if (!maid.isInWall()) w.level.setBlock(BlockPos.containing(maid.getX(), maid.getEyeY(), maid.getZ()), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(maid.isInWall());
        w.tick(3);
        // Three ticks inside a block would normally bring suffocation damage; a hurtTime of 0
        // shows none was taken.
        assertEquals(0, maid.hurtTime, "no in-wall hurt");
    }

    @Test
    void tailPullLeavesNoHurtFlash() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.crouch(true);
        // Crouching and looking at her at a height of 0.4 before attacking sends the pullwb packet
        // to the client instead of a normal hit, so she shows no hurt flash.
        w.lookAt(maid, 0.4);
        w.attack(maid);
        assertTrue(w.saw("packet maid_cute_activity:pullwb -> client"));
        assertEquals(0, maid.hurtTime);
    }

    @Test
    void stolenCakeIsHerFavouriteMealAndAlertsTheOtherMaid() {
        World w = new World();
        EntityMaid thief = w.spawnMaid(1, 64, 0, true);
        EntityMaid guard = w.spawnMaid(3, 64, 0, false);
        // A temptation item that matches cake makes the cake her favourite food for the heart
        // bonus checked below.
        thief.setTemptationItem(stack -> stack.is(Items.CAKE));
        BlockPos cake = new BlockPos(2, 64, 1);
        w.level.setBlock(cake, Blocks.CAKE.defaultBlockState(), 3);
        int heart = MaidStatsHandler.getOrCreateStats(thief).heart;
        // The stand-in runs no TLM brain: the call is the one TLM's steal-edible task makes at the cake.
        new MaidStealEdibleUseTask().handle(w.level, thief, new BlockPosTracker(cake), MaidEdibleBlockAction.TRY_STEAL);
        // A fresh cake has 0 bites, so 1 bite shows exactly one slice was taken.
        assertEquals(1, w.level.getBlockState(cake).getValue(CakeBlock.BITES));
        // Her heart must rise by exactly the configured temptation-food delta.
        assertEquals(heart + ModConfig.CONFIG.heartTemptationFoodDelta.get(), MaidStatsHandler.getOrCreateStats(thief).heart);
        assertTrue(FoodGuardHandler.isGuardEventActive(guard), "her bite alerts the other maid");
    }

    /** Counts the vertices drawn (the game's buffers would upload them). */
    private static final class Verts implements MultiBufferSource, VertexConsumer {
        int count;

        @Override public VertexConsumer getBuffer(RenderType renderType) { return this; }
        /**
         * Only addVertex changes the count; the other setters return this so that chained vertex
         * calls keep working.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { count++; return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    @Test
    void furBedDrawnAsItemAndAsPlacedBlock() {
        World w = new World();
        Verts item = new Verts();
        // The bed is drawn as an item in the GUI context through the item renderer.
        new BlockEntityWithoutLevelRenderer().renderByItem(new ItemStack(ModItems.WINE_FOX_FUR_BED.get()), ItemDisplayContext.GUI,
                new PoseStack(), item, 0xF000F0, 0);
        // Two halves times six faces times four vertices gives 48.
        assertEquals(48, item.count, "two halves, six faces of four vertices each");

        BlockPos pos = new BlockPos(0, 64, 2);
        w.hold(new ItemStack(ModItems.WINE_FOX_FUR_BED.get()));
        assertTrue(w.placeBlock(pos));
        WineFoxFurBedBlockEntity bed = (WineFoxFurBedBlockEntity) w.level.getBlockEntity(pos);
        @SuppressWarnings("unchecked")
        BlockEntityRendererProvider<WineFoxFurBedBlockEntity> provider =
                (BlockEntityRendererProvider<WineFoxFurBedBlockEntity>) w.launcher.renderers.getBlockEntityRenderers().get(bed.getType());
        Verts placed = new Verts();
        provider.create(new BlockEntityRendererProvider.Context()).render(bed, 0, new PoseStack(), placed, 0xF000F0, 0);
        // The placed block draws 24 vertices, half of the item's 48.
        assertEquals(24, placed.count);
    }
}
