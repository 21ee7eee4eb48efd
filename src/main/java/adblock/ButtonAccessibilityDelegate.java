package adblock;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

// Reports the view to accessibility services as a button. `kind` tells two uses
// apart; both behave alike.
public final class ButtonAccessibilityDelegate extends View.AccessibilityDelegate {

    public final int kind;

    public ButtonAccessibilityDelegate(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // The Button class name makes screen readers announce the view as a button; kind is never
        // read here.
        info.setClassName("android.widget.Button");
    }
}
