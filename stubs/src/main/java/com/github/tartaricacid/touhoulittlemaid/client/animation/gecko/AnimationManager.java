// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationManager (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.client.animation.gecko;

import com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.condition.ConditionManager;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.condition.ConditionalUse;
import com.github.tartaricacid.touhoulittlemaid.client.entity.GeckoMaidEntity;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.PlayState;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.AnimationBuilder;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.ILoopType;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;

/** The registered main states and the predicates of a maid's controllers. */
public class AnimationManager {
    private static final AnimationManager INSTANCE = new AnimationManager();
    private final List<AnimationState> states = new ArrayList<>();

    public static AnimationManager getInstance() {
        return INSTANCE;
    }

    /** Adds a main state; states are tried by ascending priority, equal priorities in registration order. */
    public void register(AnimationState state) {
        states.add(state);
        states.sort(Comparator.comparingInt(AnimationState::getPriority));
    }

    /** Main controller: the first registered state whose predicate holds plays. */
    public PlayState predicateMain(AnimationEvent<GeckoMaidEntity<?>> event) {
        IMaid maid = event.getAnimatableEntity().getMaid();
        for (AnimationState state : states) {
            if (state.getPredicate().test(maid, event)) {
                event.getController().setAnimation(new AnimationBuilder().addAnimation(state.getAnimationName(), state.getLoopType()));
                return PlayState.CONTINUE;
            }
        }
        return PlayState.STOP;
    }

    /** Misc controller: nothing of its own to play. */
    public PlayState predicateMisc(AnimationEvent<GeckoMaidEntity<?>> event) {
        return PlayState.STOP;
    }

    /** Use controller: while the main hand is used, the model's conditional clip or "use_mainhand". */
    public PlayState predicateUse(AnimationEvent<GeckoMaidEntity<?>> event) {
        IMaid maid = event.getAnimatableEntity().getMaid();
        Mob entity = maid.asEntity();
        if (!entity.isUsingItem() || entity.getUsedItemHand() != InteractionHand.MAIN_HAND) {
            return PlayState.STOP;
        }
        String name = null;
        ConditionalUse conditionalUse = ConditionManager.getUseMainhand(event.getAnimatableEntity().getAnimationFileLocation());
        if (conditionalUse != null) {
            name = conditionalUse.doTest(maid, InteractionHand.MAIN_HAND);
        }
        if (name == null) {
            name = "use_mainhand";
        }
        event.getController().setAnimation(new AnimationBuilder().addAnimation(name, ILoopType.EDefaultLoopTypes.PLAY_ONCE));
        return PlayState.CONTINUE;
    }

    /** Parallel controllers: loop the model's clip of the slot's name if the model has one. */
    public PlayState predicateParallel(AnimationEvent<?> event, String animationName) {
        AnimationFile file = GeckoLibCache.getInstance().getAnimations().get(event.getAnimatableEntity().getAnimationFileLocation());
        if (file == null || file.getAnimation(animationName) == null) {
            return PlayState.STOP;
        }
        event.getController().setAnimation(new AnimationBuilder().addAnimation(animationName, ILoopType.EDefaultLoopTypes.LOOP));
        return PlayState.CONTINUE;
    }
}
