/*
 * Preference page for choosing, importing and deleting the CSS style used to display the wiki. The
 * style names come from a StyleManager. Picking one writes wiki_style straight into the
 * application preferences so it takes effect at once, and performCancel puts back the value read
 * when the page was built. Importing a file asks for a style name checked by StyleNameValidator
 * and then refills the combo. Resize listeners keep the button widths and the wrapped labels in
 * step with the group's width.
 */
package uk.org.lanmevel.wikid.desktop.ui.preferences.pages;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

import uk.org.lanmevel.wikid.common.StyleManager;
import uk.org.lanmevel.wikid.common.WikiDPreferences;
import uk.org.lanmevel.wikid.desktop.WikiD;

public class Appearance extends PreferencePage {

    private Combo wikiStylesCombo = null;
    /**
     * Value of wiki_style when the page's contents were built; needed because combo selections are
     * saved as soon as they happen.
     */
    private String originalWikiStyle = null;

    @Override
    protected Control createContents(Composite parent) {

        Composite composite = new Composite(parent, SWT.SHADOW_IN);
        composite.setLayout(new GridLayout(1, false));

        Group cssGroup = new Group(composite, SWT.WRAP | SWT.SHADOW_IN);
        GridData cssGroupGridData = new GridData(GridData.FILL_HORIZONTAL);
        cssGroup.setLayoutData(cssGroupGridData);
        cssGroup.setText("Cascading Style Sheet");
        final GridLayout cssGroupLayout = new GridLayout(2, false);
        cssGroup.setLayout(cssGroupLayout);

        Label cssDescription = new Label(cssGroup, SWT.WRAP | SWT.SHADOW_IN);
        final GridData labelData = new GridData();
        // A small starting width keeps the wrapping label from widening the group; the group's
        // resize listener then sets the real width. Both description labels share this layout
        // data.
        labelData.widthHint = 100;
        labelData.horizontalSpan = 2;
        cssDescription.setLayoutData(labelData);
        cssDescription.setText("Select a style to customise the appearance of your wiki");

        Label wikiStylesLabel = new Label(cssGroup, SWT.LEFT);
        wikiStylesLabel.setText("Wiki style:");

        wikiStylesCombo = new Combo(cssGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        final GridData wikiStylesComboLayoutData = new GridData();
        wikiStylesCombo.setLayoutData(wikiStylesComboLayoutData);

        final WikiDPreferences prefs = WikiD.getPrefs();
        final StyleManager styleManager = new StyleManager(prefs);
        fillStylesCombo(styleManager, prefs);

        Button addStyleButton = new Button(cssGroup, SWT.PUSH);
        addStyleButton.setText("Add new");
        addStyleButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell());
                // open returns null when the user cancels the file dialog, and then nothing is
                // imported.
                String chosenCssFile = dialog.open();
                if (chosenCssFile != null) {
                    // Get the name of the style
                    InputDialog inputDialog = new InputDialog(Display.getCurrent().getActiveShell(),
                            "Enter style name", "Only characters a-z, A-Z, 0-9 and _ allowed", "",
                            new StyleNameValidator());
                    if (inputDialog.open() == Window.OK) {
                        // The file is stored under the name the user typed. The combo is then
                        // refilled so the new style shows up, while the selection stays on the
                        // stored wiki_style.
                        styleManager.saveNewCssFile(chosenCssFile, inputDialog.getValue());
                        fillStylesCombo(styleManager, prefs);
                    }
                }

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        final Button deleteCurrentStyleButton = new Button(cssGroup, SWT.PUSH);
        deleteCurrentStyleButton.setText("Delete selected");
        deleteCurrentStyleButton
        .setEnabled(wikiStylesCombo.getText().compareTo("None") != 0);
        deleteCurrentStyleButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // The style is deleted by the name shown in the combo, and the list is then
                // rebuilt from the StyleManager.
                styleManager.deleteStyle(wikiStylesCombo.getText());
                fillStylesCombo(styleManager, prefs);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        final GridData addNewStyleLayoutData = new GridData();
        // Whenever the delete button changes size, its width becomes the add button's width hint
        // and the combo's minimum width, so the three line up. The parent is then laid out again
        // to apply this.
        deleteCurrentStyleButton.addListener(SWT.Resize, new Listener() {

            @Override
            public void handleEvent(Event event) {
                addNewStyleLayoutData.widthHint = deleteCurrentStyleButton.getBounds().width;
                wikiStylesComboLayoutData.minimumWidth = deleteCurrentStyleButton.getBounds().width;
                cssGroup.getParent().layout(true);
            }
        });
        addStyleButton.setLayoutData(addNewStyleLayoutData);

        // Read once, after the combo is filled, so the value to restore on cancel is the one from
        // before any change on this page.
        originalWikiStyle = prefs.getString("wiki_style");
        wikiStylesCombo.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteCurrentStyleButton.setEnabled(
                        wikiStylesCombo.getText().compareTo("None") != 0);
                // putString saves the file at once, so the new style is on disk before OK or
                // Cancel; this is why performCancel has to write the old value back.
                prefs.putString("wiki_style", wikiStylesCombo.getText());

            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);

            }
        });

        Label newStyleDescription = new Label(cssGroup, SWT.WRAP | SWT.SHADOW_IN);
        cssGroup.addListener(SWT.Resize, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // The wrap width is the client width minus both margins and one pixel. With a
                // client width of 400 and the default GridLayout margin of 5, that is 400 - (5 * 2
                // + 1) = 389.
                labelData.widthHint = ((Group) event.widget).getClientArea().width
                        - (cssGroupLayout.marginWidth * 2 + 1);
                cssGroup.getParent().layout(true);
            }
        });
        newStyleDescription.setLayoutData(labelData);
        newStyleDescription.setText("Import a CSS file as a new wiki style");

        // Removes the Restore Defaults and Apply buttons, so the only ways to finish are the
        // dialog's OK and Cancel.
        noDefaultAndApplyButton();

        return composite;
    }

    @Override
    public boolean performCancel() {
        super.performCancel();
        // Because putString saves at once, this restores both the in-memory value and the file.
        WikiD.getPrefs().putString("wiki_style", originalWikiStyle);
        return true;
    }

    @Override
    public boolean performOk() {
        super.performOk();

        IPreferenceStore preferenceStore = getPreferenceStore();

        // The combo is null when the page's contents were never built, and then the dialog store
        // is left unchanged.
        if (wikiStylesCombo != null) {
            preferenceStore.setValue("wiki_style", wikiStylesCombo.getText());
        }
        return true;
    }

    private void fillStylesCombo(StyleManager styleManager, WikiDPreferences prefs) {
        // setItems replaces every entry and clears the selection, so the stored style must be
        // selected again below.
        wikiStylesCombo.setItems(styleManager.getStyleNames());

        String currentStyle = prefs.getString("wiki_style");
        // With no style stored, the None entry is selected.
        if (currentStyle == null || currentStyle.compareTo("") == 0) {
            currentStyle = "None";
        }

        // If the stored name is no longer listed, indexOf returns -1, select ignores that index,
        // and nothing is selected.
        wikiStylesCombo.select(wikiStylesCombo.indexOf(currentStyle));
    }

    private class StyleNameValidator implements IInputValidator {

        /**
         * InputDialog validates its empty starting text while it opens; this flag makes that first
         * check return an empty message. A non-null result keeps OK disabled without showing an
         * error.
         */
        private boolean firstValidation = true;
        private StyleManager styleManager = new StyleManager(WikiD.getPrefs());

        @Override
        public String isValid(String newText) {

            // In JFace, a non-null result marks the text as invalid and is shown as the error,
            // while null accepts it.
            if (newText.length() == 0) {
                // Don't display an error message the first time this is called
                // as the dialog is still initialising
                if (!firstValidation) {
                    return "Style name must be at least 1 character long";
                }
                firstValidation = false;
                return "";
            }

            for (int i = 0; i < newText.length(); ++i) {
                // Character.isLetterOrDigit accepts Unicode letters and digits, and underscore is
                // allowed on top of those.
                if (!Character.isLetterOrDigit(newText.charAt(i)) && newText.charAt(i) != '_') {
                    return "Only characters a-z, A-Z, 0-9 and _ allowed";
                }
            }

            // Uses its own StyleManager over the same application preferences to reject a name
            // that is already taken.
            if (styleManager.styleExists(newText)) {
                return "Style already exists.  Delete the existing style first if you wish to overwrite it";
            }
            firstValidation = false;
            return null;
        }
    }
}
