/*
 * Wraps an inflated banner layout in a frame and, while the view is selected, strokes a yellow
 * outline over the whole view after its children are drawn. setSelected sizes the shared selector
 * rectangle to the current width and height, or empties it when deselected, and dispatchDraw
 * strokes that rectangle on every draw pass.
 */
package com.brametor.elements.vod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brametor.R;

public class SelectableImageView extends FrameLayout {

    private ImageView mImageView;
    /**
     * Sized only when setSelected runs, so a resize after selection leaves the old bounds until
     * setSelected is called again.
     */
    public Rect mSelector = new Rect(0, 0, 0, 0);
    /**
     * Static, so every instance shares one paint, configured once by the static block below.
     */
    private static final Paint mPaint = new Paint();
    static {
        mPaint.setStrokeWidth(3f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.YELLOW);

    }
    public SelectableImageView(Context context) {
        super(context);
        init(context);
    }

    public SelectableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelectableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Attaching to this frame puts the layout's children inside it, which lets findViewById on
        // this view reach the image.
        LayoutInflater.from(context).inflate(R.layout.view_vod_banner, this, true);
        mImageView = (ImageView) findViewById(R.id.vod_banner_image);

    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            // getWidth and getHeight are 0 before the first layout, so selecting before layout
            // gives an empty rectangle, e.g. 0x0 instead of 300x200.
            mSelector.set(0, 0, getWidth(), getHeight());
        } else {
            mSelector.set(0, 0, 0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // the selection frame is drawn over the children
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawRect(mSelector, mPaint);
    }

    public ImageView getImageView() {
        return mImageView;
    }
}
