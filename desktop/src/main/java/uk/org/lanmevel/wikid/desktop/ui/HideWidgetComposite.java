/*
 * A Composite that can hide a child so completely that it disappears both from the screen and from
 * getChildren, so layouts that walk getChildren leave no gap for it. hide marks a child by storing
 * a private marker object as the child's data, and getChildren filters on that marker. dispose
 * clears every mark before the composite goes away. Because the marker takes over the child's
 * unkeyed data slot, a hidden child cannot carry other data there.
 */
package uk.org.lanmevel.wikid.desktop.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class HideWidgetComposite extends Composite {
    /**
     * Compared by identity with != and ==, so only this exact object marks a child as hidden,
     * never an equal string set elsewhere.
     */
    private static final Object HIDDEN = "HideInvisibleComposite.HIDDEN";

    public HideWidgetComposite(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    public Control[] getChildren() {
        Control[] children = super.getChildren();
        int visibleChildrenCount = 0;
        for (Control child : children) {
            if (child.getData() != HIDDEN)
                ++visibleChildrenCount;
        }
        // When nothing is hidden, the array from the superclass is returned as is and no second
        // array is built.
        if (visibleChildrenCount == children.length)
            return children;

        Control[] visibleChildren = new Control[visibleChildrenCount];
        int visibleChildrenIndex = 0;
        for (Control child : children) {
            if (child.getData() != HIDDEN) {
                visibleChildren[visibleChildrenIndex++] = child;
            }
        }
        return visibleChildren;
    }

    public void hide(Control child, boolean hide) {
        // Only children whose data is null or the marker are accepted, because hiding would
        // overwrite any other data.
        if (child.getData() != null && child.getData() != HIDDEN) {
            throw new IllegalArgumentException("Control cannot be hidden -- getData was set!");
        }
        if (child.getParent() != this) {
            throw new IllegalArgumentException("Child does not belong to this parent!");
        }

        final boolean isHidden = isHidden(child);
        // Repeating the current state returns early, so no data change and no relayout happen.
        if (isHidden == hide) {
            return;
        }
        if (hide) {
            child.setData(HIDDEN);
        } else {
            child.setData(null);
        }
        child.setVisible(!hide);
        // Relayout is needed so that siblings take over the space the hidden child no longer gets
        // from getChildren.
        child.getParent().layout(true);
    }

    boolean isHidden(Control child) {
        return child.getData() == HIDDEN;
    }

    @Override
    public void dispose() {
        // The superclass list is used because the overridden getChildren would leave out the
        // hidden children this loop must find.
        Control[] children = super.getChildren();
        for (Control child : children) {
            if (isHidden(child)) {
                hide(child, false);
            }
        }
        super.dispose();
    }
}
