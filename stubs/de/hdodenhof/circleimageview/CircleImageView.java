// Stand-in for the round image view (de.hdodenhof CircleImageView) with the project's showImage
// member: an ImageView that loads a picture address through Picasso and shows it cropped to a
// circle with a white ring (CircleTransform).
package de.hdodenhof.circleimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class CircleImageView extends ImageView {
    /** Picture size (dp) used when the view has no size yet and its layout gives none in px. */
    private static final int DEFAULT_SIZE_DP = 64;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads {@code url} into this view, cropped round at the view's size, inside a white ring
     * {@code borderWidth} px wide. A blank or null address clears the view.
     */
    public void showImage(String url, int borderWidth) {
        if (url == null || url.trim().isEmpty()) {
            Picasso.get().cancelRequest(this);
            setImageDrawable(null);
            return;
        }
        int size = pictureSize();
        Picasso.get()
                .load(url)
                .resize(size, size)
                .centerCrop()
                .transform(new CircleTransform(size, borderWidth, url))
                .into(this);
    }

    /** The view's size in px: as laid out, else as its layout gives it, else a default. */
    private int pictureSize() {
        int size = smallerPositive(getWidth(), getHeight());
        if (size <= 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                size = smallerPositive(params.width, params.height);
            }
        }
        if (size <= 0) {
            size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        }
        return size;
    }

    private static int smallerPositive(int a, int b) {
        if (a > 0 && b > 0) {
            return Math.min(a, b);
        }
        return Math.max(a, b);
    }
}
