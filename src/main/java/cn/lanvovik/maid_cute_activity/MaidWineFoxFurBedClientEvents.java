/*
 * Binds WineFoxFurBedBlockEntityRenderer to the wine fox fur bed block entity type when client
 * renderers are registered on the mod bus.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MaidWineFoxFurBedClientEvents {
    private MaidWineFoxFurBedClientEvents() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw cast removes the type argument, so the compiler does not match it against the
        // renderer's block entity type.
        event.registerBlockEntityRenderer((BlockEntityType) ModBlocks.WINE_FOX_FUR_BED_ENTITY.get(), WineFoxFurBedBlockEntityRenderer::new);
    }
}
