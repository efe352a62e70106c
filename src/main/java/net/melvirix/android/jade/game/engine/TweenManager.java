package net.melvirix.android.jade.game.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tweens. A finished tween is removed, then its onFinish is called once; onFinish may add
 * tweens or call removeAll.
 */
public class TweenManager {
    private final List<Tween> tweens = new ArrayList<>();

    public void add(Tween tween) {
        tweens.add(tween);
    }

    public void update(float deltaMs) {
        for (Tween tween : new ArrayList<>(tweens)) {
            // Skips tweens that an earlier onFinish in this update removed.
            if (!tweens.contains(tween)) continue;
            if (tween.update(deltaMs)) {
                tweens.remove(tween);
                tween.onFinish();
            }
        }
    }

    /**
     * Drops every tween without calling onFinish.
     */
    public void removeAll() {
        tweens.clear();
    }
}
