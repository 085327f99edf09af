package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import org.junit.jupiter.api.Test;
import standin.World;

class ZzDebugLifeTest {
    @Test
    void dbg() {
        World w = new World();
        ModConfig.CONFIG.fleeEnabled.set(false);
        EntityMaid maid = w.spawnMaid(2, 64, 0, true);
        w.lookAt(maid);
        w.command("set heart 29");
        w.tick();
        for (int i = 0; i < 30; i++) {
            if (i < 4) System.out.println("DBG attack " + w.attack(maid));
            w.tick();
            MaidStatsHandler.MaidStats s = MaidStatsHandler.getStats(maid);
            System.out.println("DBG t" + i + " pos " + maid.position() + " hp " + maid.getHealth() + " heart " + (s == null ? null : s.heart) + " esc " + EscapeAttackHandler.isEscapeAttackActive(maid)
                + " inter " + LonelinessHandler.isAnyInteractionActive(maid) + " laowu " + LaowuPoseHandler.isPoseActive(maid) + " mercy " + MercyHandler.isMercyActive(maid) + " anim " + maid.animationId);
        }
        w.seen.forEach(l -> System.out.println("DBGSEEN " + l));
    }
}
