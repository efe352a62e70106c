package net.melvirix.android.jade.game.engine;

/**
 * A timer: changes nothing and calls onFinish once the given seconds have passed.
 */
public class EmptyTween extends Tween {
    public EmptyTween(float seconds) {
        duration = seconds;
    }
}
