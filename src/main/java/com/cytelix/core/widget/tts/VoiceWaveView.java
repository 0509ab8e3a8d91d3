package com.cytelix.core.widget.tts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 试听中的声波动画：每个 body 是一根竖条（高度为 dp），start 后各条按相位上下起伏
 */
public class VoiceWaveView extends View {
    private final List<Integer> bodyWaveList = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running = false;
    private long startTime = 0;

    public VoiceWaveView(Context context) {
        this(context, null);
    }

    public VoiceWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public List<Integer> getBodyWaveList() {
        return bodyWaveList;
    }

    public void addBody(int height) {
        bodyWaveList.add(height);
    }

    public void start() {
        if (running) return;
        running = true;
        startTime = System.currentTimeMillis();
        postInvalidateOnAnimation();
    }

    public void stop() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = bodyWaveList.size();
        if (count == 0) return;
        float density = getResources().getDisplayMetrics().density;
        float step = (float) getWidth() / count;
        float centerY = getHeight() / 2f;
        long elapsed = System.currentTimeMillis() - startTime;
        for (int i = 0; i < count; i++) {
            float scale = running ? (float) (0.6 + 0.4 * Math.sin(elapsed / 150.0 + i)) : 1f;
            float half = Math.min(bodyWaveList.get(i) * density * scale, getHeight()) / 2f;
            float x = step * i + step / 2f;
            canvas.drawLine(x, centerY - half, x, centerY + half, paint);
        }
        if (running) postInvalidateOnAnimation();
    }
}
