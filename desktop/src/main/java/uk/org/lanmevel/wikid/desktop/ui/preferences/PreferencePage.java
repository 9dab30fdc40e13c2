/*
 * Builds and runs the modal JFace preference dialog with the General, Save and Appearance pages
 * side by side at the root. All pages share the desktop preference store, and that store is
 * written to disk once the dialog has closed. run blocks until the user closes the dialog.
 */
package uk.org.lanmevel.wikid.desktop.ui.preferences;

import java.io.IOException;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import uk.org.lanmevel.wikid.desktop.ui.preferences.pages.Appearance;
import uk.org.lanmevel.wikid.desktop.ui.preferences.pages.General;
import uk.org.lanmevel.wikid.desktop.ui.preferences.pages.Save;

public class PreferencePage {

	private final WikiDDesktopPreferences wikiDPreferences;

	public PreferencePage(WikiDDesktopPreferences preferences) {
		wikiDPreferences = preferences;
	}

	public void run() {
		PreferenceManager mgr = new PreferenceManager();

		PreferenceNode generalNode = null;
		PreferenceNode saveNode = null;
		PreferenceNode appearanceNode = null;

		// Passing the class name lets JFace create the page by reflection the first time it is
		// shown, so each page class needs a public no-argument constructor.
		generalNode = new PreferenceNode("general", "General",
				ImageDescriptor.createFromFile(PreferencePage.class, "/icons/WikiD_icon_tiny.png"),
				General.class.getName());
		saveNode = new PreferenceNode("save", "Save",
				ImageDescriptor.createFromFile(PreferencePage.class, "/icons/save_icon_tiny.png"),
				Save.class.getName());
		appearanceNode = new PreferenceNode("appearance", "Appearance",
				ImageDescriptor.createFromFile(PreferencePage.class, "/icons/appearance_icon_tiny.png"),
				Appearance.class.getName());

		// The order of addToRoot sets the order in which the pages are listed in the dialog.
		mgr.addToRoot(generalNode);
		mgr.addToRoot(saveNode);
		mgr.addToRoot(appearanceNode);

		// No parent shell is given, so the dialog opens as a top-level window.
		PreferenceDialog dlg = new PreferenceDialog(null, mgr);
		dlg.setPreferenceStore(wikiDPreferences.preferenceStore);

		// create builds the shell now, so that getShell returns a shell the icon can be set on
		// before open.
		dlg.create();
		Image shellIcon = ImageDescriptor.createFromFile(PreferencePage.class, "/icons/WikiD_icon_tiny.png")
				.createImage(Display.getCurrent());
		dlg.getShell().setImage(shellIcon);

		// open blocks until the dialog has closed, so the icon is no longer in use.
		dlg.open();
		shellIcon.dispose();

		try {
			// The store is saved whether OK or Cancel closed the dialog; pages put their values
			// into it in performOk. A failed save is only printed.
			wikiDPreferences.preferenceStore.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
