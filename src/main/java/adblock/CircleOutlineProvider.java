package adblock;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips a view to the oval that fills its bounds.
 */
public final class CircleOutlineProvider extends ViewOutlineProvider {

    @Override
    public void getOutline(View view, Outline outline) {
        // Uses the view's current size, so a non-square view gets an ellipse rather than a circle.
        outline.setOval(0, 0, view.getWidth(), view.getHeight());
    }
}
