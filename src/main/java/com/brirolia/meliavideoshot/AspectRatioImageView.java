package com.brirolia.meliavideoshot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally capped to a fraction of a
 * chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitHeight;
    private final boolean fitWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, style, 0);

        // aspectMode is a bit mask: bit 1 fits width, bit 2 fits height, and a value of 3
        // sets both.
        fitWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        fitHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // A parent id of NO_ID means there is no ancestor to cap against. Both ratios default to
        // 1.0, which also turns the cap off.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        array.recycle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // Initially assume our element will use up all available space
        double availWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double availHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // If we have been given a container to refer to, see if we can limit our size.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            do {
                if (parent == null) {
                    break;
                }

                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params == null) {
                        break;
                    }

                    // Only a positive layout size is a fixed size, because MATCH_PARENT and
                    // WRAP_CONTENT are negative. Otherwise the ancestor's last measured size is
                    // used. Example: width 1000, widthRatio 0.5 and 20px horizontal padding give a
                    // cap of 480.
                    double w = params.width > 0 ? params.width : parent.getMeasuredWidth();
                    double wc = w * widthRatio - paddingH;
                    double h = params.height > 0 ? params.height : parent.getMeasuredHeight();
                    double hc = h * heightRatio - paddingV;
                    // The cap can only shrink the available space, never grow it. A cap of zero or
                    // less is ignored.
                    if (wc > 0 && availWidth > wc) {
                        availWidth = wc;
                    }
                    if (hc > 0 && availHeight > hc) {
                        availHeight = hc;
                    }

                    break;
                }

                parent = (View) parent.getParent();
            } while (true);
        }

        // Is there an attached drawable?
        final Drawable d = getDrawable();
        if (d != null) {
            // The smaller scale wins so the image fits both ways. Example: 400x300 available and a
            // 200x100 drawable give scales 2 and 3, so 2 is used and the result is 400x200 plus
            // padding. Adding 0.5 rounds to the nearest pixel.
            if (fitWidth && fitHeight) {
                // Fit width and height, determine resultant image size from drawable
                final double drawableWidth = d.getIntrinsicWidth();
                final double drawableHeight = d.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Calculate the optimal ratio to fit in the available space
                    final double ratio =
                            Math.min(
                                    Math.abs(availWidth / drawableWidth),
                                    Math.abs(availHeight / drawableHeight)
                            );

                    // Adjust requested size to be the size of the image
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (drawableWidth * ratio + 0.5) + paddingH,
                                    MeasureSpec.EXACTLY
                            ),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (drawableHeight * ratio + 0.5) + paddingV,
                                    MeasureSpec.EXACTLY
                            )
                    );
                    return;
                }
            } else if (fitWidth) {
                // Fit width, determine resultant image height by maintaining aspect ratio
                final double drawableWidth = d.getIntrinsicWidth();
                // Keeps the incoming width spec and derives the height. Example: a 300x150
                // drawable with 600 available width gives a height of 300 plus vertical padding.
                if (drawableWidth > 0) {
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (d.getIntrinsicHeight() * availWidth
                                            / drawableWidth + 0.5
                                    ) + paddingV,
                                    MeasureSpec.EXACTLY
                            )
                    );
                    return;
                }
            } else if (fitHeight) {
                // Fit height, determine resultant image width by maintaining aspect ratio
                final double drawableHeight = d.getIntrinsicHeight();
                // Mirror of the width case: keeps the height spec and derives the width from the
                // drawable's proportions.
                if (drawableHeight > 0) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (d.getIntrinsicWidth() * availHeight
                                            / drawableHeight + 0.5
                                    ) + paddingH,
                                    MeasureSpec.EXACTLY
                            ),
                            heightMeasureSpec
                    );
                    return;
                }
            }
        }

        // Reached when there is no drawable, no fit flag, or the intrinsic size is unknown.
        // Drawables without one report -1.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
