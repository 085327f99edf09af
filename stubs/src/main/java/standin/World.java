// Stand-in for the game itself (server, client and the player's input): a small world in one JVM, booted through the Launcher.
package standin;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.client.entity.GeckoMaidEntity;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.GeoReplacedEntityRenderer;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fresh small world: a server with its overworld, one player (the ServerPlayer and, on the client, the LocalPlayer
 * of the same UUID in a ClientLevel that mirrors the overworld), and the game's part of turning the player's clicks,
 * keys, chat lines and commands into the events and calls the game makes.
 */
public final class World {
    public final Launcher launcher = Launcher.boot();
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    public final ServerPlayer player;
    public final Minecraft mc = Minecraft.getInstance();
    public final ClientLevel clientLevel;
    public final LocalPlayer localPlayer;

    /** Every "[seen]" line printed since this world was made: what the player saw or heard. */
    public final List<String> seen = SEEN;
    private static final List<String> SEEN = new CopyOnWriteArrayList<>();

    static {
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("[seen] ")) SEEN.add(line.substring(7));
                super.println(line);
            }
        });
    }

    public World() {
        SEEN.clear();
        for (ModConfig config : launcher.container.getConfigs()) {
            if (config.getSpec() instanceof ModConfigSpec spec) spec.resetToDefaults();
        }
        KeyMapping.releaseAll();
        player = new ServerPlayer(server, level, "Owner");
        player.setPos(0, 64, 0);
        server.getPlayerList().placeNewPlayer(player);
        mc.setUser(new User("Owner", player.getUUID()));
        // The client reads its resources (the mod's assets) from the class path, as the game reads the mod's jar.
        if (mc.getResourceManager() == null) mc.setResourceManager(ResourceManager.ofClassPath(World.class.getClassLoader()));
        clientLevel = new ClientLevel(level);
        localPlayer = new LocalPlayer(mc, clientLevel, null, null, null, false, false);
        localPlayer.setPos(0, 64, 0);
        mc.level = clientLevel;
        mc.player = localPlayer;
        mc.hitResult = null;
        mc.screen = null;
        PacketDistributor.serverPlayerOfClient = player;
    }

    /** Whether a seen line contains the text. */
    public boolean saw(String text) {
        return seen.stream().anyMatch(l -> l.contains(text));
    }

    /** A maid at the given spot; tamed by the player when tame is true. */
    public EntityMaid spawnMaid(double x, double y, double z, boolean tame) {
        EntityMaid maid = new EntityMaid(level);
        maid.setPos(x, y, z);
        if (tame) maid.tame(player);
        level.addFreshEntity(maid);
        return maid;
    }

    /** The item in the player's main hand, on the server and on the client. */
    public void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        localPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    public void crouch(boolean down) {
        player.setShiftKeyDown(down);
        mc.options.keyShift.setDown(down);
        localPlayer.setShiftKeyDown(down);
    }

    /** Puts the player's crosshair on the entity (null: on nothing). */
    public void lookAt(Entity target) {
        mc.hitResult = target == null ? null : new EntityHitResult(target, target.position().add(0, target.getBbHeight() * 0.5, 0));
        if (target != null) {
            Vec3 d = target.position().subtract(player.position());
            float yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            player.setYRot(yRot);
            localPlayer.setYRot(yRot);
        }
    }

    /** One game tick: the server ticks its levels, then the client ticks its player, posts MaidTickEvent for its maids and the client tick events. */
    public void tick() {
        server.tickServer(() -> true);
        Entity.clientView = clientLevel;
        try {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            // The server's entity data reaches the client: its player sleeps when the server player does.
            if (player.isSleeping() && !localPlayer.isSleeping()) localPlayer.setSleepingPos(player.getSleepingPos().get());
            if (!player.isSleeping() && localPlayer.isSleeping()) localPlayer.stopSleeping();
            // As the game's client tick: the bed chat screen opens while its player sleeps and closes when he wakes.
            if (mc.screen == null && localPlayer.isSleeping()) mc.setScreen(new InBedChatScreen());
            else if (mc.screen instanceof InBedChatScreen && !localPlayer.isSleeping()) mc.setScreen(null);
            localPlayer.setOldPosAndRot();
            localPlayer.tick();
            // As TLM's maid tick on the client side: MaidTickEvent for each maid of the client level.
            for (Entity e : clientLevel.entitiesForRendering()) {
                if (e instanceof EntityMaid maid) NeoForge.EVENT_BUS.post(new MaidTickEvent(maid));
            }
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        } finally {
            Entity.clientView = null;
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** A key press: one click of its mapping, seen by the next client tick. */
    public void press(KeyMapping key) {
        KeyMapping.click(key.getKey());
        tick();
    }

    /** A mouse button (0 left, 1 right) going down (action 1) or up (action 0), as the client's input handler posts it. */
    public void mouse(int button, int action) {
        Entity.clientView = clientLevel;
        try {
            NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, 0));
        } finally {
            Entity.clientView = null;
        }
    }

    /** Right-click on an entity: the interact event, then the entity's own reaction. */
    public InteractionResult rightClick(Entity target) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        return target.interact(player, InteractionHand.MAIN_HAND);
    }

    /** Left-click attack: the attack event, then a player-attack hurt for the player's attack damage. */
    public boolean attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) return false;
        player.swing(InteractionHand.MAIN_HAND);
        float damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target instanceof LivingEntity && target.hurt(level.damageSources().playerAttack(player), damage);
    }

    /** Using the held item in the air. */
    public void use() {
        player.getMainHandItem().getItem().use(level, player, InteractionHand.MAIN_HAND);
    }

    /** A chat line; returns false when a listener swallowed it. */
    public boolean chat(String text) {
        ServerChatEvent event = new ServerChatEvent(player, text, Component.literal(text));
        return !NeoForge.EVENT_BUS.post(event).isCanceled();
    }

    /** A command line (without the slash) run through the dispatcher as the player; the source keeps the replies. */
    public CommandSourceStack command(String line) {
        CommandSourceStack source = new CommandSourceStack(player, level, 4);
        try {
            launcher.commands.execute(line, source);
        } catch (Exception e) {
            source.sendFailure(Component.literal(String.valueOf(e.getMessage())));
        }
        return source;
    }

    /** Puts the crosshair on the entity at a fraction of its height (0 feet, 1 top) and turns the player to look there. */
    public void lookAt(Entity target, double heightFraction) {
        Vec3 point = target.position().add(0, target.getBbHeight() * heightFraction, 0);
        mc.hitResult = new EntityHitResult(target, point);
        Vec3 d = point.subtract(player.getEyePosition());
        float yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float xRot = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        player.setYRot(yRot);
        player.setXRot(xRot);
        localPlayer.setYRot(yRot);
        localPlayer.setXRot(xRot);
    }

    /** Right-click on a block: the block interact event as the game posts it, then the block's own use; false when a listener took the click. */
    public boolean rightClickBlock(BlockPos pos) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos)).isCanceled()) return false;
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return true;
    }

    /** Places the held block item at pos as the game does: the block's placement state, set, then setPlacedBy; one item used. */
    public boolean placeBlock(BlockPos pos) {
        ItemStack held = player.getMainHandItem();
        if (!(held.getItem() instanceof BlockItem item)) return false;
        BlockState state = item.getBlock().getStateForPlacement(
                new BlockPlaceContext(level, player, InteractionHand.MAIN_HAND, pos));
        if (state == null || !level.getBlockState(pos).isAir()) return false;
        level.setBlock(pos, state, 11);
        item.getBlock().setPlacedBy(level, pos, state, player, held);
        held.shrink(1);
        return true;
    }

    /** Breaks the block at pos as a player does: the block's playerWillDestroy, then the block is destroyed. */
    public boolean breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        return level.destroyBlock(pos, false, player);
    }

    /** The maids' animatables, one per maid, as TLM's maid renderer keeps them. */
    public final Map<Integer, GeckoMaidEntity<EntityMaid>> animatables = new HashMap<>();
    private final GeoReplacedEntityRenderer<EntityMaid> maidRenderer = new GeoReplacedEntityRenderer<>();

    /** One client frame: each maid of the client level is drawn as TLM's renderer draws it (controllers' predicates, processor, renderEarly). */
    public void frame() {
        Entity.clientView = clientLevel;
        try {
            for (Entity e : clientLevel.entitiesForRendering()) {
                if (!(e instanceof EntityMaid maid)) continue;
                // As the game's entity render dispatcher: the stack starts at the entity, relative to the camera.
                PoseStack poseStack = new PoseStack();
                Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
                poseStack.translate(maid.getX() - cam.x, maid.getY() - cam.y, maid.getZ() - cam.z);
                maidRenderer.render(maid, animatable(maid), 0, poseStack, type -> null, 0xF000F0);
            }
        } finally {
            Entity.clientView = null;
        }
    }

    /** The maid's animatable, made on first use; TLM loads each model's animation file with the model (the stand-in's models have no clips of their own). */
    public GeckoMaidEntity<EntityMaid> animatable(EntityMaid maid) {
        return animatables.computeIfAbsent(maid.getId(), id -> {
            var animatable = new GeckoMaidEntity<EntityMaid>(maid, maid);
            GeckoLibCache.getInstance().getAnimations()
                    .computeIfAbsent(animatable.getAnimationFileLocation(), k -> new AnimationFile());
            return animatable;
        });
    }
}
