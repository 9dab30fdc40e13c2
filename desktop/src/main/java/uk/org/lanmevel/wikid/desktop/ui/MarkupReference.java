/*
 * Opens a separate, always-on-top window sized to the parent shell divided by 1.3 on each side,
 * filled with a browser that shows the markup reference HTML chosen for the given preferences.
 */
package uk.org.lanmevel.wikid.desktop.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

import uk.org.lanmevel.wikid.common.EmbeddedResourceHelper;
import uk.org.lanmevel.wikid.common.WikiDPreferences;

public class MarkupReference {

    public void showReference(Shell parent, WikiDPreferences prefs) {
        Shell shell = new Shell(parent, SWT.SHELL_TRIM | SWT.ON_TOP);
        // For example, a parent of 1300 x 900 gives 1000 x 692, since each result is truncated to
        // an int.
        shell.setSize((int) (parent.getSize().x / 1.3), (int) (parent.getSize().y / 1.3));

        FillLayout fillLayout = new FillLayout();
        shell.setLayout(fillLayout);

        final Browser browser = new Browser(shell, SWT.NONE);
        browser.setText(EmbeddedResourceHelper.getMarkupReference(prefs));
        // Returns as soon as the window is open; the window is not kept, so it stays until the
        // user closes it.
        shell.open();
    }
}
