/*
 * Implements IMaidBauble without overrides, adding no behaviour of its own.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;

public class FoxTotemBauble implements IMaidBauble {
}
