// Stand-in for NeoForge (not served here): raw input on the client.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {

    /** A mouse button is pressed or released. */
    public abstract static class MouseButton extends InputEvent {

        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() {
            return button;
        }

        public int getAction() {
            return action;
        }

        /** Before the game handles it. */
        public static class Pre extends MouseButton {

            public Pre(int button, int action) {
                super(button, action);
            }
        }
    }
}
