package net.melvirix.android.jade.game.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event channel from the game models to their screens. Events reach the listeners
 * synchronously, on the thread that sends them. The games send 1 (score, Integer), 7 (state) and
 * 8 (sound to play).
 */
public class EventBus {
    public interface Listener {
        void onEvent(int id, Object data);
    }

    private static EventBus instance;

    // Listeners come and go on the main thread while a game thread sends.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void sendEvent(int id, Object data) {
        for (Listener listener : listeners) {
            listener.onEvent(id, data);
        }
    }
}
