// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent (only the members this mod calls).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** A screen is about to open; cancelling it keeps the current one. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        private final Screen newScreen;

        public Opening(Screen currentScreen, Screen newScreen) {
            super(currentScreen);
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }
    }

    public abstract static class Init extends ScreenEvent {
        private final List<Object> listeners = new ArrayList<>();

        protected Init(Screen screen) {
            super(screen);
        }

        /** Adds a widget (e.g. a Button) to the screen's listeners. */
        public void addListener(Object listener) {
            listeners.add(listener);
        }

        public List<Object> getListenersList() {
            return List.copyOf(listeners);
        }

        /** After the screen built its own widgets. */
        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }
}
