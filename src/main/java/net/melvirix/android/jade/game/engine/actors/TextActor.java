package net.melvirix.android.jade.game.engine.actors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A line of text whose left end sits on position, at the baseline. Its size is TEXT_SIZE units
 * times scale; alpha multiplies the colour's own alpha.
 */
public class TextActor extends Actor {
    private static final float TEXT_SIZE = 10;

    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;

    public TextActor(String text) {
        this.text = text;
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setBold(boolean bold) {
        paint.setFakeBoldText(bold);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(color);
        paint.setAlpha(Math.round(Color.alpha(color) * alpha));
        paint.setTextSize(TEXT_SIZE * scale);
        canvas.drawText(text, position.x, position.y, paint);
    }
}
