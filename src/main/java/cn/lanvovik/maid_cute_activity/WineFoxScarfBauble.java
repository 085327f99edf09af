/*
 * A maid bauble type that adds nothing beyond IMaidBauble's default behaviour.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;

public class WineFoxScarfBauble implements IMaidBauble {
}
