/*
 * Declares the mod's items in one DeferredRegister. Each field registers a supplier under a fixed
 * name, and the items are only built once register attaches the register to the mod event bus.
 * Eleven are plain Items. One is a BlockItem that places the fur bed block, and one is an Item
 * subclass whose use sends a screen packet to the user's client.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The 13 items, listed in the creative tab in ModTabs' order. Registry names are the field names
 * in lower case; the fur bed item shares its block's id.
 */
public final class ModItems {
    /**
     * Uses the vanilla item registry under the namespace maid_cute_activity, so for example HAND
     * becomes maid_cute_activity:hand.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "maid_cute_activity");

    public static final DeferredHolder<Item, Item> WINE_FOX_BELL = ITEMS.register("wine_fox_bell", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> WINE_FOX_ALLOY_BELL = ITEMS.register("wine_fox_alloy_bell", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> SILENCES_STICK = ITEMS.register("silences_stick", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> HAND = ITEMS.register("hand", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> PALM = ITEMS.register("palm", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MEALBELL = ITEMS.register("mealbell", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> REQUST_PAPER = ITEMS.register("requst_paper", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> WINE_FOX_FUR = ITEMS.register("wine_fox_fur", () -> new Item(new Item.Properties()));
    /**
     * The supplier calls ModBlocks.WINE_FOX_FUR_BED.get() when the item is built, so the block
     * must already be registered by the time item suppliers run.
     */
    public static final DeferredHolder<Item, Item> WINE_FOX_FUR_BED = ITEMS.register("winefoxfur_bed", () -> new BlockItem(ModBlocks.WINE_FOX_FUR_BED.get(), new Item.Properties()));
    public static final DeferredHolder<Item, Item> FOX_TOTEM = ITEMS.register("fox_totem", () -> new Item(new Item.Properties()));
    /**
     * Using the book opens AnimBookScreen on its user's client.
     */
    public static final DeferredHolder<Item, Item> ANIMBOOK = ITEMS.register("animbook", () -> new Item(new Item.Properties()) {
        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // use runs on both the client and the server. Only the server copy, where the player
            // is a ServerPlayer, sends the packet; the client copy just falls through to success.
            if (player instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer, new AnimBookScreenPacket());
            }
            // Returns success with the unchanged held stack, so the book is not used up.
            return InteractionResultHolder.success(player.getItemInHand(hand));
        }
    });
    public static final DeferredHolder<Item, Item> COMB = ITEMS.register("comb", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> WINE_FOX_SCARF = ITEMS.register("wine_fox_scarf", () -> new Item(new Item.Properties()));

    private ModItems() {
    }

    /**
     * Attaching the register to the mod event bus is what makes the suppliers above run at item
     * registration. Until then the holders resolve to nothing.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
