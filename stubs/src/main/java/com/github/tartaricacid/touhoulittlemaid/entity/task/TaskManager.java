// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Registered maid tasks by uid. */
public class TaskManager {
    private static final Map<ResourceLocation, IMaidTask> TASKS = new LinkedHashMap<>();
    private static final TaskIdle IDLE = new TaskIdle();

    static {
        // This stub registers only the idle task and five attack tasks, unlike the mod, which
        // registers many more.
        add(IDLE);
        add(new TaskAttack());
        add(new TaskBowAttack());
        add(new TaskCrossBowAttack());
        add(new TaskDanmakuAttack());
        add(new TaskTridentAttack());
    }

    public static void add(IMaidTask task) {
        TASKS.put(task.getUid(), task);
    }

    public static Optional<IMaidTask> findTask(ResourceLocation uid) {
        return Optional.ofNullable(TASKS.get(uid));
    }

    public static IMaidTask getIdleTask() {
        return IDLE;
    }
}
