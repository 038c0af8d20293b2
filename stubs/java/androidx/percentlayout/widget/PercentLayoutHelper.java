// Stand-in for androidx.percentlayout.widget.PercentLayoutHelper (androidx.percentlayout is not
// served here). It is NOT the real library: only the members the app uses. Percent values are set
// from code (fractions, e.g. .35f = 35% of the parent's width); a value below 0 means "not set".
package androidx.percentlayout.widget;

import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutHelper {

    /** Layout params that carry percent info. */
    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /** Percent sizes of one child, as fractions of the parent's width. */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float leftMarginPercent = -1f;
    }

    /**
     * Writes the children's percent values into their layout params as pixels, taken from the
     * parent's width. Runs before the parent measures its children.
     */
    static void adjustChildren(ViewGroup parent, int widthMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - parent.getPaddingLeft() - parent.getPaddingRight();
        if (width <= 0) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            ViewGroup.LayoutParams params = parent.getChildAt(i).getLayoutParams();
            if (!(params instanceof PercentLayoutParams)) {
                continue;
            }
            PercentLayoutInfo info = ((PercentLayoutParams) params).getPercentLayoutInfo();
            if (info == null) {
                continue;
            }
            if (info.widthPercent >= 0) {
                // The pixel width is written into the params and never restored, whereas the
                // library keeps the original size and restores it after layout.
                params.width = Math.round(width * info.widthPercent);
            }
            if (info.leftMarginPercent >= 0 && params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.leftMargin = Math.round(width * info.leftMarginPercent);
                margins.setMarginStart(margins.leftMargin);
            }
        }
    }
}
