/*
 * Declares a maid bauble with no members; because the class is concrete, only the default methods
 * of IMaidBauble apply.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;

public class WineFoxAlloyBellBauble implements IMaidBauble {
}
