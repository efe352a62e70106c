/*
 * Draws a tapering ribbon that trails the actor's position. Each update writes the current
 * position into a ring buffer of recent positions and rebuilds a closed Path from it. The path
 * runs from the head along one side of the trail to the tail, then back along the other side, and
 * its width shrinks toward the tail. draw fills and outlines that path, and clearStreak collapses
 * the buffer onto the current position so a new stroke starts fresh.
 */
package net.melvirix.android.jade.game.slasher;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;

public class SlasherActor extends Actor {
	
    public static final int STREAK_WIDTH = 10;
    /**
     * Upper bound enforced by the constructor; a requested streak longer than this is rejected.
     */
    private static final int MAX_STREAK_LENGTH = 10;
    private int streakLength = 10;
    private int streakWidth = STREAK_WIDTH;
    private boolean shouldDrawStreak = true;
    private Paint streakPaint = new Paint();
    private Paint streakStrokePaint = new Paint();
    private Paint streakDebugPaint = new Paint();
    /**
     * Ring buffer holding streakLength recent positions; update and clearStreak both lock it, so a
     * rebuild never sees a half-cleared buffer.
     */
    private final List<Vector2D> streakPositions = Collections.synchronizedList(new ArrayList<Vector2D>());
    /**
     * Running count of writes; the newest position is at streakIndex % streakLength and older ones
     * sit at lower counts.
     */
    private int streakIndex = 0;
    /**
     * Rebuilt on every update and drawn unchanged by draw, so the screen always shows the shape
     * from the latest update.
     */
    private Path path = new Path();
    private final Paint debugPaint;

	public SlasherActor(int streakLength) {
        this.streakLength = streakLength;

        if (streakLength > MAX_STREAK_LENGTH) throw new IllegalArgumentException("Error: Streak length exceeds MAX_STREAK_LENGTH");

        debugPaint = new Paint();
        debugPaint.setColor(Color.BLACK);

        streakPaint.setColor(Color.WHITE);
        streakPaint.setStyle(Paint.Style.FILL);
        streakStrokePaint.setColor(Color.LTGRAY);
        streakStrokePaint.setStyle(Paint.Style.STROKE);
        streakStrokePaint.setStrokeWidth(2);

        streakDebugPaint.setColor(Color.RED);
        streakDebugPaint.setStyle(Paint.Style.STROKE);

        // Fills every slot so that update's get calls find streakLength entries from the first
        // frame.
        clearStreak();
	}

	@Override
	public void update(float dt) {
		super.update(dt);

        synchronized (streakPositions) {
            // Incrementing before writing means the first update after clearStreak (streakLength
            // 10, so streakIndex 11) writes into slot 1.
            streakIndex++;
            streakPositions.get(streakIndex % streakLength).set(position);

            path.rewind();

            float x, y;
            // The first pass walks from head to tail on the +90 degree side, so the width falls
            // linearly with age: with streakWidth 10 and length 10, i = 1 gives 9 and i = 9 gives
            // 1.
            for (int i = 0; i < streakLength; i++) {
                // We want to start at the head so we add streakIndex; it's just the most current index.
                Vector2D point = streakPositions.get((streakIndex - i) % streakLength);
                // Each section of the streak gets 'thinner' with age.
                float strokeWidth = streakWidth * (1 - (float)i / streakLength);

                if (i == 0) {
                    // Move to the head and continue.
                    path.moveTo(point.x, point.y);
                } else {
                    // We want to traverse along the 90-degree rotation for each point so we can have thickness.
                    Vector2D prevPoint = streakPositions.get(((streakIndex - i) - 1) % streakLength);
                    // The angle is the direction from the older point to the newer one, turned a
                    // quarter turn. Coincident points, as right after clearStreak, give atan2 of
                    // 0, so the offset then points along +y.
                    double sideAngle = (float)Math.atan2(point.y - prevPoint.y, point.x - prevPoint.x) + ((float)Math.PI / 2);
                    x = point.x + strokeWidth * (float) Math.cos(sideAngle);
                    y = point.y + strokeWidth * (float)Math.sin(sideAngle);
                    path.lineTo(x, y);
                }
            }

            // The return pass walks from the tail back to i = 1 on the opposite (-90 degree) side.
            // Together with the first pass it makes one outline, with the head appearing once as
            // the start.
            for (int i = streakLength - 1; i > 0; i--) {
                Vector2D point = streakPositions.get((streakIndex - i) % streakLength);
                float strokeWidth = streakWidth * (1 - (float)i / streakLength);
                Vector2D prevPoint = streakPositions.get(((streakIndex - i) - 1) % streakLength);
                double sideAngle = (float)Math.atan2(point.y - prevPoint.y, point.x - prevPoint.x) - ((float)Math.PI / 2);
                x = point.x + strokeWidth * (float) Math.cos(sideAngle);
                y = point.y + strokeWidth * (float)Math.sin(sideAngle);

                path.lineTo(x, y);
            }

            // Joins the last offset point back to the head so the ribbon can be filled.
            path.close();

            // Keeps streakIndex at or above streakLength, so (streakIndex - i - 1) is never
            // negative. A negative index would give a negative % result and an
            // IndexOutOfBoundsException. Stepping back a whole streakLength keeps each slot.
            if (streakIndex > streakLength * 2) streakIndex -= streakLength;
        }
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

        // The check comes after super.draw, so the base class still runs even when this actor is
        // hidden.
        if (hidden) return;

        if (shouldDrawStreak) {
            // Fill first, then the light grey stroke on top, so the outline stays visible over the
            // fill.
            canvas.drawPath(path, streakPaint);
            canvas.drawPath(path, streakStrokePaint);
        }

        if (Debug.DRAW_POSITIONS) {
            // Draw the "detection" line
            canvas.drawPath(path, streakDebugPaint);
            // Draw the virtual cursor position
            canvas.drawCircle(position.x, position.y, 2, debugPaint);
        }
	}

    /**
     * Sets every slot to the current position, so the next ribbon starts at the touch point
     * instead of joining the previous stroke. Resetting streakIndex to streakLength keeps the
     * non-negative index rule that update relies on.
     */
    public void clearStreak() {
        synchronized (streakPositions) {
            streakPositions.clear();

            for (int i = 0; i < streakLength; i++) {
                streakPositions.add(Vector2D.get(position));
            }

            streakIndex = streakLength;
        }
    }
    /**
     * Changes only the colour of the debug position dot, not the streak paints.
     */
    public void setColorForDebug(int color) {
        debugPaint.setColor(color);
    }
}
