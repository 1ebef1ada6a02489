/*
 * Sizes itself to the largest box of a fixed aspect ratio that fits the space its parent offers,
 * then measures its children at exactly that size. Each constructor sets a 4:3 ratio, which
 * setAspectRatio inverts in portrait, and onMeasure applies the stored ratio inside the padding.
 */
package com.weltalia.tapestrymobile;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CameraPreviewLayout extends RelativeLayout {
    /**
     * Width divided by height of the content area. Starting at 0 means the constructor's first
     * setAspectRatio call always differs from it, so the ratio is stored and a layout is
     * requested.
     */
    private double aspectRatio = 0;

    public CameraPreviewLayout(Context context) {
        super(context);
        initAspectRatio();
    }

    public CameraPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAspectRatio();
    }

    public CameraPreviewLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initAspectRatio();
    }

    private void initAspectRatio() {
        setAspectRatio(4.0 / 3.0);
    }

    public void setAspectRatio(double requestedAspectRatio) {
        if (requestedAspectRatio <= 0) {
            throw new IllegalArgumentException("Aspect ratio must be greater than zero");
        }
        double aspectRatio = requestedAspectRatio;
        // The device orientation is read only here, so a stored ratio is not re-inverted by later
        // rotations until setAspectRatio is called again. Example: 4/3 in portrait is stored as
        // 0.75.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            aspectRatio = 1 / aspectRatio;
        }
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        width -= horizontalPadding;
        height -= verticalPadding;

        // Trims whichever side is too long for the ratio, rounding to the nearest pixel. Example:
        // 1080 x 1920 at 0.75 keeps the width and gives height 1440; 1920 x 1080 at 1.333 keeps
        // the height and gives width 1440.
        if (width > height * aspectRatio) {
            width = (int) ((height * aspectRatio) + 0.5);
        } else {
            height = (int) ((width / aspectRatio) + 0.5);
        }

        width += horizontalPadding;
        height += verticalPadding;

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
}
