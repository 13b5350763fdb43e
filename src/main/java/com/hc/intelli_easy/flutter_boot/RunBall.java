/*
 * Animates a blue ball inside a custom view. Each onDraw adds acceleration to velocity and
 * velocity to position, reflects and clamps the ball at the edges, draws it, and calls invalidate
 * to request the next frame. All motion state lives in one Ball instance, so the ball advances
 * once per draw.
 */
package com.hc.intelli_easy.flutter_boot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A ball that falls under gravity and bounces off the view's edges, redrawn every frame.
 */
public class RunBall extends View {
    private final Ball ball = new Ball();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RunBall(Context context) {
        super(context);
        ball.color = Color.BLUE;
        ball.r = 40f;
        ball.x = 100f;
        ball.y = 100f;
        ball.vX = 8f;
        ball.vY = 0f;
        ball.aY = 0.8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ball.vX += ball.aX;
        ball.vY += ball.aY;
        ball.x += ball.vX;
        ball.y += ball.vY;
        // Reverses the horizontal speed and clamps the centre to [r, width - r]; with width 500
        // and r 40, an x of 470 becomes 460.
        if (ball.x < ball.r || ball.x > getWidth() - ball.r) {
            ball.vX = -ball.vX;
            ball.x = Math.max(ball.r, Math.min(ball.x, getWidth() - ball.r));
        }
        if (ball.y < ball.r || ball.y > getHeight() - ball.r) {
            ball.vY = -ball.vY;
            ball.y = Math.max(ball.r, Math.min(ball.y, getHeight() - ball.r));
        }
        paint.setColor(ball.color);
        canvas.drawCircle(ball.x, ball.y, ball.r, paint);
        invalidate();
    }
}
