package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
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

/** Issue 9: the mixins applied by the stand-in loader, and the jobs that run through them (D1-D6, B14, C8, C12). */
class MixinJobsTest {
    @Test
    void bootAppliesEveryMixinOfTheMainConfig() {
        new World();
        String applied = String.join("\n", Launcher.appliedMixins());
        for (String mixin : new String[]{"CakeBlockMixin", "CakeEdibleMixin", "EntityMaidPlaySoundMixin", "FavorabilityManagerMixin",
                "HoldHandSprintMixin", "LivingEntityAccessor", "LivingEntityIsInWallMixin", "MaidAnimationMessageAccessor",
                "MaidBedTaskWineFoxFurMixin", "MaidStealEdibleUseTaskMixin", "PlayerSleepEnoughMixin", "RandomStrollMixin",
                "AnimationManagerMixin", "AnimationProcessorMixin", "BlockEntityWithoutLevelRendererWineFoxFurMixin", "BrushBoneMixin",
                "GuiNightRaidMixin", "MaidAnimationPackageMixin", "NightRaidLocalPlayerMixin", "PlayerPalmSwingMixin"}) {
            assertTrue(applied.contains(mixin + " -> "), mixin);
        }
        assertFalse(applied.contains("GameLostAnimationMixin"), "More Animation is absent: its mixins are skipped");
    }

    @Test
    void petHeadPlaysOnTheNextFrame() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.lookAt(maid);
        w.press(PetHeadAnimClient.getPetHeadKey());
        assertEquals(105, maid.animationId);
        w.frame();
        AnimationController<?> misc = w.animatable(maid).getController("misc");
        assertEquals("pet_head", misc.getCurrentAnimationBuilder().getRawAnimationList().get(0).animationName());
        assertNotNull(misc.getCurrentAnimation(), "the clip is injected from the mod's animation file");
    }

    @Test
    void animBookExcludedModelDropsCustomAnimationPackets() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.setModelId("touhou_little_maid:anim_book_excluded");
        AnimBookData.toggleModel(maid.getModelId());
        try {
            w.lookAt(maid);
            w.press(PetHeadAnimClient.getPetHeadKey());
            assertTrue(w.saw("packet maid_cute_activity:pet_head -> server"));
            assertFalse(w.saw("anim 105 maid#" + maid.getId()));
            assertEquals(0, maid.animationId, "the client drops the custom animation");
        } finally {
            AnimBookData.toggleModel(maid.getModelId());
        }
    }

    @Test
    void stolenBellHidesTheBow() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        AnimatedGeoModel model = new AnimatedGeoModel();
        AnimatedGeoBone bow = new AnimatedGeoBone(new GeoBone("bow"));
        model.topLevelBones().add(bow);
        w.animatable(maid).setCurrentModel(model);
        w.hold(new ItemStack(Items.IRON_SWORD));
        w.rightClick(maid);
        w.frame();
        assertTrue(MaidBellClient.isBowScaled(maid.getId()), "anim " + maid.animationId);
        assertEquals(0, bow.scaleX, "anim " + maid.animationId + " " + w.animatable(maid).getController("misc").getCurrentAnimation());
    }

    @Test
    void nightRaidKeepsTheSleeperFromSleepingLongEnough() {
        World w = new World();
        w.spawnMaid(2, 64, 0, true);
        w.level.setDayTime(14000);
        w.player.startSleeping(new BlockPos(0, 64, 0));
        w.tick(101);
        assertTrue(w.player.isSleeping() && w.player.getSleepTimer() >= 100);
        assertFalse(w.player.isSleepingLongEnough());
        w.localPlayer.startSleeping(new BlockPos(0, 64, 0));
        GuiGraphics g = new GuiGraphics();
        new Gui(w.mc).render(g, null);
        assertTrue(g.calls.isEmpty(), "no sleep overlay during the raid: " + g.calls);
    }

    @Test
    void holdingHandsStopsSprintAndStroll() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        assertTrue(RandomStroll.stroll(1).trigger(w.level, maid, 0));
        PacketDistributor.sendToServer(new HoldHandStartPacket(maid.getUUID(), HoldHandHandler.SIDE_LEFT));
        try {
            assertFalse(RandomStroll.stroll(1).trigger(w.level, maid, 0), "no wandering off while holding hands");
            w.localPlayer.setSprinting(true);
            assertFalse(w.localPlayer.isSprinting());
        } finally {
            PacketDistributor.sendToServer(new HoldHandEndPacket(maid.getUUID()));
        }
    }

    @Test
    void silencedMaidVoiceIsCancelled() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.hold(new ItemStack(ModItems.SILENCES_STICK.get()));
        w.attack(maid);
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
        w.player.getFoodData().setFoodLevel(10);
        w.level.getBlockState(cake).useWithoutItem(w.level, w.player, new BlockHitResult(Vec3.atCenterOf(cake), Direction.UP, cake, false));
        assertTrue(FoodGuardHandler.isGuardEventActive(maid));
    }

    @Test
    void entertainmentCountsInHerStats() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        int before = MaidStatsHandler.getOrCreateStats(maid).heart;
        maid.getFavorabilityManager().apply(Type.BOOKSHELF);
        assertTrue(MaidStatsHandler.getOrCreateStats(maid).heart > before);
    }
}
