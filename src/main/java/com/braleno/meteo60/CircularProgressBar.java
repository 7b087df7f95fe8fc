/*
 * Each setter normalises its value and calls invalidate, so the next onDraw shows it. onDraw
 * derives every dimension from the smaller padded side, so the stroke, ring and both text sizes
 * scale together with the view.
 */
package com.braleno.meteo60;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Progress ring of the radar animation, drawn over the view's background, with a title (the frame
 * time) and a subtitle (its date or label) centred inside it.
 */
public class CircularProgressBar extends View {

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on each draw rather than allocated in onDraw.
     */
    public final RectF ring = new RectF();
    // 0 to 100
    public int progress = 0;
    public String title = "";
    public String subTitle = "";

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.ring_track));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.accent));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFakeBoldText(true);
        titlePaint.setColor(ContextCompat.getColor(context, R.color.primaryDark));
        subTitlePaint.setTextAlign(Paint.Align.CENTER);
        subTitlePaint.setColor(ContextCompat.getColor(context, R.color.primaryDark));
    }

    public void setProgress(int progress) {
        // Clamped to 0..100: 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setTitle(String title) {
        // Null becomes "" so drawText never receives null.
        this.title = title == null ? "" : title;
        invalidate();
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle == null ? "" : subTitle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 240×300 view without padding gives a size of 240.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Nothing is drawn before layout, or when padding leaves no room.
        if (size <= 0) {
            return;
        }
        // A stroke is centred on its path, so the radius subtracts it. With size 240: stroke 20,
        // radius 110, and the outer edge reaches 120, the half-size.
        float stroke = size / 12f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        // The full track circle is drawn first so the progress arc paints over it; progress 25
        // sweeps 90°.
        canvas.drawOval(ring, trackPaint);
        // The ring fills clockwise from the top.
        canvas.drawArc(ring, -90f, 360f * progress / 100f, false, progressPaint);

        // With size 240 the title is 48 px and the subtitle 30 px.
        titlePaint.setTextSize(size / 5f);
        subTitlePaint.setTextSize(size / 8f);
        // The title sits just above the centre line and the subtitle just below it.
        canvas.drawText(title, cx, cy - titlePaint.descent() + size / 20f, titlePaint);
        // ascent is negative, so subtracting it puts the subtitle's glyph tops near cy + size/20,
        // 12 px below centre when size is 240.
        canvas.drawText(subTitle, cx, cy - subTitlePaint.ascent() + size / 20f, subTitlePaint);
    }
}
