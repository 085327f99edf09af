// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.ILoopType (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder;

import com.google.gson.JsonElement;

public interface ILoopType {
    boolean isRepeatingAfterEnd();

    enum EDefaultLoopTypes implements ILoopType {
        LOOP(true),
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME;

        private final boolean looping;

        EDefaultLoopTypes(boolean looping) {
            this.looping = looping;
        }

        EDefaultLoopTypes() {
            this(false);
        }

        @Override
        public boolean isRepeatingAfterEnd() {
            return looping;
        }
    }

    /** Reads the "loop" entry of an animation: true/false or "loop"/"play_once"/"hold_on_last_frame"; missing means PLAY_ONCE. */
    static ILoopType fromJson(JsonElement json) {
        if (json == null || !json.isJsonPrimitive()) {
            return EDefaultLoopTypes.PLAY_ONCE;
        }
        if (json.getAsJsonPrimitive().isBoolean()) {
            return json.getAsBoolean() ? EDefaultLoopTypes.LOOP : EDefaultLoopTypes.PLAY_ONCE;
        }
        String value = json.getAsString();
        for (EDefaultLoopTypes type : EDefaultLoopTypes.values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return EDefaultLoopTypes.PLAY_ONCE;
    }
}
