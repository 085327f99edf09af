/*
 * Registers one creative-mode tab in the maid_cute_activity namespace. Its title comes from the
 * itemGroup.maid_cute_activity translation key and its contents are the mod's items from ModItems.
 * register(IEventBus) must be called on the mod bus for the tab to exist.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "maid_cute_activity");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAID_CUTE_TAB =
        CREATIVE_TABS.register("maid_cute_activity_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.maid_cute_activity"))
            .icon(() -> ModItems.WINE_FOX_BELL.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                // Items show in the tab in the order they are accepted here; an item left out of
                // this list has no place in the tab.
                output.accept(ModItems.WINE_FOX_BELL.get());
                output.accept(ModItems.WINE_FOX_ALLOY_BELL.get());
                output.accept(ModItems.SILENCES_STICK.get());
                output.accept(ModItems.HAND.get());
                output.accept(ModItems.PALM.get());
                output.accept(ModItems.MEALBELL.get());
                output.accept(ModItems.REQUST_PAPER.get());
                output.accept(ModItems.WINE_FOX_FUR.get());
                output.accept(ModItems.WINE_FOX_FUR_BED.get());
                output.accept(ModItems.FOX_TOTEM.get());
                output.accept(ModItems.ANIMBOOK.get());
                output.accept(ModItems.COMB.get());
                output.accept(ModItems.WINE_FOX_SCARF.get());
            })
            .build());

    private ModTabs() {
    }

    public static void register(IEventBus modEventBus) {
        CREATIVE_TABS.register(modEventBus);
    }
}
