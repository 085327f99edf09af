// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid;
import com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.FavorabilityManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.inventory.handler.BaubleItemHandler;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

/** The maid: owner and tame state, favorability, model, schedule, task, sitting/begging, inventories, bubbles, animation id. */
public class EntityMaid extends PathfinderMob implements IMaid {
    /** Creates maids (what the entity type does). */
    public static final MaidEntityType TYPE = new MaidEntityType();
    public static final String DEFAULT_MODEL_ID = "touhou_little_maid:hakurei_reimu";
    public static final int HOME_RADIUS = 16;

    public static final class MaidEntityType {
        public EntityMaid create(Level level) {
            return new EntityMaid(level);
        }
    }

    /** Current animation id (0 = none) and when it was set (System.currentTimeMillis()). */
    public int animationId;
    public long animationRecordTime;
    /** Asks the client animation to drop its cached clip once. */
    public boolean shouldReset;
    /** While a GUI about her is open she stands still. */
    public boolean guiOpening;

    private UUID ownerUUID;
    private boolean tame;
    private boolean begging;
    private boolean inSittingPose;
    private boolean homeModeEnable;
    private String modelId = DEFAULT_MODEL_ID;
    private boolean ysmModel;
    private IMaidTask task = TaskManager.getIdleTask();
    private SchedulePos schedulePos;
    private ItemStack memoryHandItemStack = ItemStack.EMPTY;
    private Predicate<ItemStack> temptationItem = stack -> false;
    private final FavorabilityManager favorabilityManager = new FavorabilityManager(this);
    private final ChatBubbleManager chatBubbleManager = new ChatBubbleManager(this);
    private final MaidConfigManager configManager = new MaidConfigManager();
    private final MaidNavigationManager navigationManager;
    private final ItemStackHandler maidInv = new ItemStackHandler(36);
    private final BaubleItemHandler maidBauble = new BaubleItemHandler(9);

    public EntityMaid(Level level) {
        super(level);
        this.navigationManager = new MaidNavigationManager(this, getNavigation());
    }

    /** Any non-empty stack may go into a maid's backpack. */
    public static boolean canInsertItem(ItemStack stack) {
        return !stack.isEmpty();
    }

    @Override
    public Mob asEntity() {
        return this;
    }

    // --- owner ---
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame) {
        this.tame = tame;
    }

    /** Makes the player her owner. */
    public void tame(Player player) {
        setTame(true);
        setOwnerUUID(player.getUUID());
    }

    /** The owner if it is in her level. */
    public LivingEntity getOwner() {
        if (ownerUUID == null) {
            return null;
        }
        Entity owner = level().getEntity(ownerUUID);
        if (owner instanceof LivingEntity living) {
            return living;
        }
        return level().getPlayerByUUID(ownerUUID);
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity != null && entity.getUUID().equals(ownerUUID);
    }

    // --- managers ---
    public FavorabilityManager getFavorabilityManager() {
        return favorabilityManager;
    }

    public ChatBubbleManager getChatBubbleManager() {
        return chatBubbleManager;
    }

    public MaidConfigManager getConfigManager() {
        return configManager;
    }

    public MaidNavigationManager getNavigationManager() {
        return navigationManager;
    }

    // --- model ---
    @Override
    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public boolean isYsmModel() {
        return ysmModel;
    }

    public void setIsYsmModel(boolean ysmModel) {
        this.ysmModel = ysmModel;
    }

    // --- schedule, home, task ---
    /** Her day: WORK from day time 0 to 9000, IDLE to 13000, REST to 24000. */
    public Activity getScheduleDetail() {
        long time = level().getDayTime() % 24000L;
        if (time < 9000L) {
            return Activity.WORK;
        }
        return time < 13000L ? Activity.IDLE : Activity.REST;
    }

    /** Her schedule places; until set, all are where she was first asked. */
    public SchedulePos getSchedulePos() {
        if (schedulePos == null) {
            schedulePos = new SchedulePos(blockPosition(), level().dimension().location());
        }
        return schedulePos;
    }

    public boolean isHomeModeEnable() {
        return homeModeEnable;
    }

    /** Home mode keeps her within HOME_RADIUS of her idle place; off lifts the restriction. */
    public void setHomeModeEnable(boolean enable) {
        this.homeModeEnable = enable;
        if (enable) {
            restrictTo(getSchedulePos().getIdlePos(), HOME_RADIUS);
        } else {
            clearRestriction();
        }
    }

    public IMaidTask getTask() {
        return task;
    }

    public void setTask(IMaidTask task) {
        this.task = task;
    }

    // --- poses ---
    public boolean isBegging() {
        return begging;
    }

    public void setBegging(boolean begging) {
        this.begging = begging;
    }

    public boolean isMaidInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean inSittingPose) {
        this.inSittingPose = inSittingPose;
    }

    // --- inventories ---
    public ItemStackHandler getMaidInv() {
        return maidInv;
    }

    public CombinedInvWrapper getAvailableBackpackInv() {
        return new CombinedInvWrapper(maidInv);
    }

    public BaubleItemHandler getMaidBauble() {
        return maidBauble;
    }

    /** Keeps a stack taken out of her hand, to give it back later. */
    public void memoryHandItemStack(ItemStack stack) {
        this.memoryHandItemStack = stack;
    }

    public Predicate<ItemStack> getTemptationItem() {
        return temptationItem;
    }

    public void setTemptationItem(Predicate<ItemStack> temptationItem) {
        this.temptationItem = temptationItem;
    }

    /** Breaks a block, dropping it, as broken by her. */
    public boolean destroyBlock(BlockPos pos) {
        return level().destroyBlock(pos, true, this);
    }

    @Override
    public void playSound(SoundEvent soundEvent, float volume, float pitch) {
        super.playSound(soundEvent, volume, pitch);
    }

    /** While guiOpening she does nothing of her own (no navigation, no looking around). */
    @Override
    protected void serverAiStep() {
        if (!guiOpening) {
            super.serverAiStep();
        }
    }

    /** Right-click: a lead leashes her (the game's part, first); mods may take it through InteractMaidEvent; otherwise her owner opens her GUI. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isLeashed() && player.getItemInHand(hand).is(net.minecraft.world.item.Items.LEAD)) {
            setLeashedTo(player, true);
            player.getItemInHand(hand).shrink(1);
            return InteractionResult.SUCCESS;
        }
        if (NeoForge.EVENT_BUS.post(new InteractMaidEvent(this, player, player.getItemInHand(hand))).isCanceled()) {
            return InteractionResult.SUCCESS;
        }
        if (isOwnedBy(player)) {
            guiOpening = true;
            Minecraft.getInstance().setScreen(new MaidGui(this));
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Her GUI: while it is open she stands still; closing or replacing it lets her go, as her container closing does. */
    private static final class MaidGui extends Screen {
        private final EntityMaid maid;

        MaidGui(EntityMaid maid) {
            super(Component.literal("maid#" + maid.getId()));
            this.maid = maid;
        }

        @Override
        public void removed() {
            maid.guiOpening = false;
        }
    }

    /** Her tick: the living tick, her baubles' onTick (server), her bubbles, then MaidTickEvent on the game bus. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            for (int i = 0; i < maidBauble.getSlots(); i++) {
                ItemStack stack = maidBauble.getStackInSlot(i);
                IMaidBauble bauble = BaubleManager.getBauble(stack);
                if (bauble != null) bauble.onTick(this, stack);
            }
        }
        chatBubbleManager.tick();
        NeoForge.EVENT_BUS.post(new MaidTickEvent(this));
    }
}
