// Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent (only the members this mod calls).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Client input on the game bus. Button and action codes are GLFW's. */
public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;
        private final int modifiers;

        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getButton() {
            return button;
        }

        /** GLFW_PRESS or GLFW_RELEASE. */
        public int getAction() {
            return action;
        }

        public static class Post extends MouseButton {
            public Post(int button, int action, int modifiers) {
                super(button, action, modifiers);
            }
        }
    }

    /**
     * An attack, use or pick-block key mapping is triggered. Cancelling stops the game's action;
     * setSwingHand(false) also stops the arm swing.
     */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private final boolean attack;
        private final boolean useItem;
        private final boolean pickBlock;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand,
                                              boolean attack, boolean useItem, boolean pickBlock) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
            this.attack = attack;
            this.useItem = useItem;
            this.pickBlock = pickBlock;
        }

        public boolean isAttack() {
            return attack;
        }

        public boolean isUseItem() {
            return useItem;
        }

        public boolean isPickBlock() {
            return pickBlock;
        }

        public InteractionHand getHand() {
            return hand;
        }

        /**
         * Only stores the flag in this stub, and nothing here reads it; in NeoForge the game
         * checks it to decide whether the arm swings.
         */
        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }
}
