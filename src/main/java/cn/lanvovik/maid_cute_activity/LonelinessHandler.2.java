package cn.lanvovik.maid_cute_activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {
	/**
	 * Prefixed with the mod id to keep this key apart from other mods' saved keys.
	 */
	private static final String LONELY_PERSIST_KEY = "maid_cute_activity:lonely";
	private static final String[] GO_TO_BED_APOLOGY_MESSAGES = {
		"对不起，我会好好工作的",
		"啊啊啊，我错了主人大人，别打我...",
		"对不起主人大人，别打我，我会努力的..."
	};
	private static final String[] GO_TO_BED_NO_BED_MESSAGES = {
		"找不到床了...",
		"这里没有床..."
	};
	private static final String[] BED_SEARCH_NO_BED_MESSAGES = {
		"找不到床了...",
		"这里没有床..."
	};
	private static final String[] SELF_RELIANCE_MESSAGES_TEMPLATE = {
		"唔唔...好饿\u053e\u2038\u053e，#MAID_MODEL_NAME#只能自力更生了！",
		"悄悄的...悄悄的...",
		"千万不能被主人发现了..."
	};
	private static final String[] SELF_RELIANCE_PANIC_MESSAGES = {
		"对不起，我会好好工作的",
		"啊啊啊，我错了主人大人，别打我...",
		"对不起主人大人，别打我，我会努力的..."
	};
	/**
	 * Static, so one LonelinessState per UUID is shared across the whole game session.
	 */
	private static final Map<UUID, LonelinessState> STATES = new HashMap<>();
}
