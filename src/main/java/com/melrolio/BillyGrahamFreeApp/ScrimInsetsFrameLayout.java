/*
 * Extends FrameLayout to paint a drawable from the insetForeground attribute over the system
 * window insets it receives through fitSystemWindows: full-width bands for the top and bottom
 * insets, and left and right bands that span only the height between them. Drawing stays off until
 * insets have arrived and is turned on only if a drawable was set. The drawable is registered with
 * the view as its callback only while the view is attached to a window.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}. That is, if the insets are to the top, this
 * will draw something in the top inset area, etc.
 * <p/>
 * Use this as the main container for your view, specially if it has content that "scrolls"
 * under the status bar (such as a ListView).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Null when the layout XML gives no insetForeground, in which case no scrim is ever drawn.
     */
    private Drawable scrimDrawable;
    /**
     * Null until the first fitSystemWindows call; draw paints nothing before then.
     */
    private Rect insets;
    /**
     * One reused Rect for all four bands, so no object is allocated on each frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (null == typedArray) { return; }

        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();

        // Turned off until fitSystemWindows decides whether there is anything to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the scrim ends up on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (null != insets && null != scrimDrawable) {
            int state = canvas.save();
            // Shifts by the scroll offset, so the bands stay fixed to the visible area while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Example: width 1080, height 1920, insets top 63, bottom 126, left and right 0 give a
            // top band (0,0,1080,63), a bottom band (0,1794,1080,1920) and empty side bands.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side bands run from insets.top to height - insets.bottom, so the corners painted
            // by the top and bottom bands are not painted twice.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Undoes the translate, so drawing after this call is not shifted.
            canvas.restoreToCount(state);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a copy rather than the caller's Rect object.
        this.insets = new Rect(insets);
        setWillNotDraw(null == scrimDrawable);

        // Schedules a redraw on the next animation frame so the new bands appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returns true without calling super, so the insets are consumed here and are not applied
        // as padding.
        return true;

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != scrimDrawable) {
            // Lets the drawable request redraws of this view, for example when it animates.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != scrimDrawable) {
            // Clears the callback, so the drawable no longer refers to a view that has left the
            // window.
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Sets the insets callback.
     */
    public void setOnInsetsCallback(InsetsCallback callback) {
        // The callback is only stored.
        insetsCallback = callback;
    }

    /**
     * An empty interface with no methods.
     */
    public static interface InsetsCallback {

    }
}
