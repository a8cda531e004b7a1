// Stand-in for the VTM map library (org.oscim): gesture kinds handed to GestureListeners.
package org.oscim.event;

public interface Gesture {
    final class Press implements Gesture {
    }

    final class Tap implements Gesture {
    }

    final class LongPress implements Gesture {
    }

    final class DoubleTap implements Gesture {
    }

    Gesture PRESS = new Press();
    Gesture TAP = new Tap();
    Gesture LONG_PRESS = new LongPress();
    Gesture DOUBLE_TAP = new DoubleTap();
}
