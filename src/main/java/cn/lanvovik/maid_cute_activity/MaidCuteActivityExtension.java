/*
 * Registered with Touhou Little Maid through the LittleMaidExtension annotation, it binds each of
 * three mod items to its own bauble implementation in the BaubleManager.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

@LittleMaidExtension
public class MaidCuteActivityExtension implements ILittleMaid {
    @Override
    public void bindMaidBauble(BaubleManager manager) {
        // get() resolves the registered item, so binding must happen after ModItems registration
        // has completed.
        manager.bind(ModItems.WINE_FOX_ALLOY_BELL.get(), new WineFoxAlloyBellBauble());
        manager.bind(ModItems.FOX_TOTEM.get(), new FoxTotemBauble());
        manager.bind(ModItems.WINE_FOX_SCARF.get(), new WineFoxScarfBauble());
    }
}
