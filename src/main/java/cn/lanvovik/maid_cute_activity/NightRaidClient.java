/*
 * Runs a client-side free camera during a night raid. startFreeCam swaps the rendered camera to a
 * NightRaidFreeCamEntity placed at the player, and tick moves and turns that camera once per
 * client tick while holding the real player's view still. stopFreeCam restores the saved camera
 * and smartCull value; it runs on the exit key, when a state packet reports the raid is over, or
 * when tick finds the raid or player gone. Static fields hold the camera and the values saved at
 * start, and a non-null camera is what marks free cam as on.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NightRaidClient {

    private static KeyMapping nightRaidExitKey;
    private static NightRaidFreeCamEntity camera;
    private static Entity originalCamera;
    private static boolean originalCameraWasPlayer;
    /**
     * Overwritten by every startFreeCam before stopFreeCam reads it back.
     */
    private static boolean originalSmartCull = true;
    private static float lastPlayerYaw;
    private static float lastPlayerPitch;
    private static long lastMoveTick = -1;

    private NightRaidClient() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The default key is read from config once, when the mapping is registered.
        nightRaidExitKey = new KeyMapping(
                "key.maid_cute_activity.night_raid_exit",
                InputConstants.Type.KEYSYM,
                ModConfig.CONFIG.nightRaidKeyCode.get(),
                "key.categories.maid_cute_activity"
        );
        event.register(nightRaidExitKey);
    }

    public static void onStatePacket(boolean active) {
        NightRaidClientState.setPlayerInRaid(active);
        if (!active) {
            stopFreeCam();
        }
    }

    public static boolean isFreeCamActive() {
        return camera != null;
    }

    public static void startFreeCam() {
        // Starting is a no-op when free cam is already on or the player is not in a raid, so
        // repeated button clicks cannot stack cameras or overwrite the saved camera.
        if (camera != null) return;
        if (!NightRaidClientState.isPlayerInRaid()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        LocalPlayer player = mc.player;
        NightRaidFreeCamEntity cam = new NightRaidFreeCamEntity(
                mc, mc.level, player.connection, player.getStats(), player.getRecipeBook());
        // 穿透方块，不与世界物理碰撞
        cam.noPhysics = true;
        cam.setPos(player.getX(), player.getY(), player.getZ());
        cam.setYRot(player.getYRot());
        cam.setXRot(player.getXRot());
        cam.yHeadRot = player.getYRot();
        cam.setDeltaMovement(Vec3.ZERO);
        originalCamera = mc.getCameraEntity();
        // When the player was the camera, stopFreeCam re-targets the current mc.player instead of
        // the saved reference.
        originalCameraWasPlayer = originalCamera == player;
        originalSmartCull = mc.smartCull;
        camera = cam;
        lastPlayerYaw = player.getYRot();
        // The player's pitch is forced to 0 and used as the baseline, so tick reads each tick's
        // mouse pitch as a change from 0.
        lastPlayerPitch = 0f;
        player.setXRot(0f);
        lastMoveTick = -1;
        mc.setCameraEntity(cam);
        // 自由视角期间关闭 smartCull，结束时恢复原值
        mc.smartCull = false;
        mc.gameRenderer.setRenderHand(false);
        NightRaidClientState.setFreeCamActive(true);
        // Closes the in-bed chat screen so mouse and keys drive the camera.
        mc.setScreen(null);
    }

    public static void stopFreeCam() {
        Minecraft mc = Minecraft.getInstance();
        // With no camera, only the flag is cleared, so a stop that follows another stop or a
        // logout stays harmless.
        if (camera == null) {
            NightRaidClientState.setFreeCamActive(false);
            return;
        }
        if (mc.player != null) {
            mc.setCameraEntity(originalCameraWasPlayer ? mc.player : originalCamera);
        }
        mc.smartCull = originalSmartCull;
        mc.gameRenderer.setRenderHand(true);
        camera = null;
        originalCamera = null;
        NightRaidClientState.setFreeCamActive(false);
        // 仍在床上且处于夜袭中时重新打开床上聊天界面，方便再次选择自由视角
        if (mc.player != null && mc.player.isSleeping() && NightRaidClientState.isPlayerInRaid()
                && !(mc.screen instanceof InBedChatScreen)) {
            mc.setScreen(new InBedChatScreen());
        }
    }

    public static void tick() {
        // 消费退出自由视角的按键
        if (nightRaidExitKey != null) {
            // Drains every queued press; presses made while free cam is off are discarded too.
            while (nightRaidExitKey.consumeClick()) {
                if (camera != null) stopFreeCam();
            }
        }
        if (camera == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !NightRaidClientState.isPlayerInRaid()) {
            stopFreeCam();
            return;
        }
        // 把玩家视角的变化量转移到相机上
        float yawDelta = Mth.wrapDegrees(mc.player.getYRot() - lastPlayerYaw);
        float pitchDelta = mc.player.getXRot() - lastPlayerPitch;
        float newYaw = camera.getYRot() + yawDelta;
        // Pitch is clamped to straight down or up, ±90, so the camera cannot flip over.
        float newPitch = Mth.clamp(camera.getXRot() + pitchDelta, -90f, 90f);
        camera.setYRot(newYaw);
        camera.setXRot(newPitch);
        camera.yHeadRot = newYaw;
        // 保持实际玩家视角冻结
        mc.player.setYRot(lastPlayerYaw);
        mc.player.setXRot(lastPlayerPitch);
        // Each axis is -1, 0 or 1, for example W with S held together gives 0.
        double forward = (mc.options.keyUp.isDown() ? 1 : 0) - (mc.options.keyDown.isDown() ? 1 : 0);
        double strafe = (mc.options.keyRight.isDown() ? 1 : 0) - (mc.options.keyLeft.isDown() ? 1 : 0);
        double up = (mc.options.keyJump.isDown() ? 1 : 0) - (mc.options.keyShift.isDown() ? 1 : 0);
        double speed = 0.5;
        double rad = Math.toRadians(newYaw);
        // With yaw 0 facing +Z, forward is (-sin, cos) and right is (-cos, -sin); at yaw 90,
        // forward is (-1, 0) and right is (0, -1).
        double forwardX = -Math.sin(rad);
        double forwardZ = Math.cos(rad);
        double rightX = -Math.cos(rad);
        double rightZ = -Math.sin(rad);
        // Speed is 0.5 blocks per tick along each pressed axis; the combined vector is not
        // normalized.
        double dx = (forwardX * forward + rightX * strafe) * speed;
        double dz = (forwardZ * forward + rightZ * strafe) * speed;
        double dy = up * speed;
        // Setting the previous-tick position and rotation to the current ones makes the renderer
        // interpolate from here to the new position rather than from a stale point.
        camera.xOld = camera.getX();
        camera.yOld = camera.getY();
        camera.zOld = camera.getZ();
        camera.xo = camera.getX();
        camera.yo = camera.getY();
        camera.zo = camera.getZ();
        camera.yRotO = camera.getYRot();
        camera.xRotO = camera.getXRot();
        camera.yHeadRotO = camera.yHeadRot;
        camera.setPos(camera.getX() + dx, camera.getY() + dy, camera.getZ() + dz);
        // Zeroing velocity stops any entity motion from adding drift to the key-driven step.
        camera.setDeltaMovement(Vec3.ZERO);
    }
}
