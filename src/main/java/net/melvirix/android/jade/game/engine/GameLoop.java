package net.melvirix.android.jade.game.engine;

import android.os.SystemClock;
import android.view.View;

/**
 * Runs a game at about 60 frames a second on its own thread. Each frame updates the game by the
 * milliseconds since the previous one while holding the lock the game's view draws under, then
 * asks the view to redraw.
 */
public class GameLoop extends Thread {
    private static final long FRAME_TIME = 16;

    public interface Game {
        void update(long elapsedMs);
    }

    private final Object lock;
    private final View view;
    private final Game game;
    private volatile boolean running = true;

    public GameLoop(Object lock, View view, Game game) {
        this.lock = lock;
        this.view = view;
        this.game = game;
    }

    @Override
    public void run() {
        long last = SystemClock.uptimeMillis();
        while (running) {
            long now = SystemClock.uptimeMillis();
            synchronized (lock) {
                game.update(now - last);
            }
            last = now;
            view.postInvalidate();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void quit() {
        running = false;
        interrupt();
    }
}
