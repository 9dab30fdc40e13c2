/*
 * Preference page for the wiki folder, the character that stands for spaces, and the markup type.
 * createContents fills each control from the dialog's preference store. The location field is
 * checked on every edit and makes the page invalid while it does not name a directory, which stops
 * the dialog from accepting OK. Each radio button carries its integer preference value as keyed
 * widget data. That value is used both to select the stored choice and, in performOk, to write
 * back the selected one. Nothing is written to the store before performOk.
 */
package uk.org.lanmevel.wikid.desktop.ui.preferences.pages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import uk.org.lanmevel.wikid.common.MarkupParser;
import uk.org.lanmevel.wikid.common.WikiDPreferences;
import uk.org.lanmevel.wikid.desktop.WikiD;

public class General extends PreferencePage {

    /**
     * The controls are kept in fields so that performOk can read them after the user has finished.
     */
    private Text wikiLocation = null;
    private Group markupTypeGroup = null;
    private Group spaceCharacterGroup = null;

    public General() {
        // A public no-argument constructor is needed because the dialog node creates this page
        // from its class name; "General" is the page title.
        super("General");
    }

    @Override
    protected Control createContents(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        final IPreferenceStore preferenceStore = getPreferenceStore();

        Group wikiLocationGroup = new Group(composite, SWT.SHADOW_IN);
        wikiLocationGroup.setText("Wiki location");
        wikiLocationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        wikiLocationGroup.setLayout(new GridLayout(2, false));

        wikiLocation = new Text(wikiLocationGroup, SWT.BORDER);
        wikiLocation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The listener is added before setText, so the value loaded from the store is checked as
        // well.
        wikiLocation.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                if (!WikiDPreferences.isValidDir(((Text) e.widget).getText())) {
                    setErrorMessage("Wiki location is not a valid directory");
                    // An invalid page makes the JFace preference dialog disable its OK button
                    // until the location is fixed.
                    setValid(false);
                } else {
                    setErrorMessage(null);
                    setValid(true);
                }
            }
        });
        wikiLocation.setText(preferenceStore.getString("wiki_location"));

        Button wikiLocationBrowse = new Button(wikiLocationGroup, SWT.PUSH);
        wikiLocationBrowse.setText("&Browse...");

        wikiLocationBrowse.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(Display.getCurrent().getActiveShell());
                // Start at the current wiki location if it is valid, otherwise at the file system root
                if (WikiD.getPrefs().wikiLocationIsValid()) {
                    dialog.setFilterPath(preferenceStore.getString("wiki_location"));
                } else {
                    String platform = SWT.getPlatform();
                    // For example, win32 starts at c:\ and every other platform starts at /.
                    dialog.setFilterPath(platform.equals("win32") || platform.equals("wpf") ? "c:\\"
                            : "/");
                }
                String chosenDir = dialog.open();
                if (chosenDir != null) {
                    // setText fires the modify listener, so the chosen folder is validated
                    // straight away.
                    wikiLocation.setText(chosenDir);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        spaceCharacterGroup = new Group(composite, SWT.SHADOW_IN);
        spaceCharacterGroup.setText("Space character");
        spaceCharacterGroup.setLayout(new RowLayout(SWT.HORIZONTAL));

        Button radioButton = new Button(spaceCharacterGroup, SWT.RADIO);
        radioButton.setText("+");
        // Keyed data is separate from the unkeyed getData slot; the int is stored boxed as an
        // Integer.
        radioButton.setData("space_character", WikiDPreferences.SPACE_CHARACTER_PLUS);

        radioButton = new Button(spaceCharacterGroup, SWT.RADIO);
        radioButton.setText("%20");
        radioButton.setData("space_character", WikiDPreferences.SPACE_CHARACTER_20);

        radioButton = new Button(spaceCharacterGroup, SWT.RADIO);
        radioButton.setText("_");
        radioButton.setData("space_character", WikiDPreferences.SPACE_CHARACTER_UNDERSCORE);

        radioButton = new Button(spaceCharacterGroup, SWT.RADIO);
        radioButton.setText("-");
        radioButton.setData("space_character", WikiDPreferences.SPACE_CHARACTER_HYPHEN);

        radioButton = new Button(spaceCharacterGroup, SWT.RADIO);
        radioButton.setText("[space]");
        radioButton.setData("space_character", WikiDPreferences.SPACE_CHARACTER_SPACE);

        // Returns the default registered by the desktop preferences when no value has been stored.
        int spaceCharacter = preferenceStore.getInt("space_character");
        Control[] radioButtons = spaceCharacterGroup.getChildren();
        for (Control child : radioButtons) {
            // Every child of this group is one of the five buttons given this key, so the cast and
            // unboxing always find a value. If no value matches, no button starts selected.
            if ((Integer) child.getData("space_character") == spaceCharacter) {
                ((Button) child).setSelection(true);
                break;
            }
        }

        markupTypeGroup = new Group(composite, SWT.SHADOW_IN);
        markupTypeGroup.setText("Markup type");
        markupTypeGroup.setLayout(new RowLayout(SWT.VERTICAL));

        Button markupBladeRadio = new Button(markupTypeGroup, SWT.RADIO);
        markupBladeRadio.setText("bLADE");
        markupBladeRadio.setData("markup_type", MarkupParser.MARKUP_TYPE_BLADE);

        Button markupCreoleRadio = new Button(markupTypeGroup, SWT.RADIO);
        markupCreoleRadio.setText("Creole");
        markupCreoleRadio.setData("markup_type", MarkupParser.MARKUP_TYPE_CREOLE);

        Button markupGoogleWikiRadio = new Button(markupTypeGroup, SWT.RADIO);
        markupGoogleWikiRadio.setText("Google Wiki");
        markupGoogleWikiRadio.setData("markup_type", MarkupParser.MARKUP_TYPE_GOOGLEWIKI);
        // Disabled types are still listed; if the stored type is one of them, it is still
        // selected, because the loop below does not check whether a button is enabled.
        markupGoogleWikiRadio.setEnabled(false);

        Button markupJspWikiRadio = new Button(markupTypeGroup, SWT.RADIO);
        markupJspWikiRadio.setText("JspWiki");
        markupJspWikiRadio.setData("markup_type", MarkupParser.MARKUP_TYPE_JSPWIKI);
        markupJspWikiRadio.setEnabled(false);

        Button markupMarkdownRadio = new Button(markupTypeGroup, SWT.RADIO);
        markupMarkdownRadio.setText("Markdown");
        markupMarkdownRadio.setData("markup_type", MarkupParser.MARKUP_TYPE_MARKDOWN);

        Button markupMediaWikiRadio = new Button(markupTypeGroup, SWT.RADIO);
        markupMediaWikiRadio.setText("MediaWiki");
        markupMediaWikiRadio.setData("markup_type", MarkupParser.MARKUP_TYPE_MEDIAWIKI);

        Button markupWikiSyntaxCommonWikiRadio = new Button(markupTypeGroup, SWT.RADIO);
        markupWikiSyntaxCommonWikiRadio.setText("WikiSyntaxCommon");
        markupWikiSyntaxCommonWikiRadio.setData("markup_type", MarkupParser.MARKUP_TYPE_WIKISYNTAXCOMMON);
        markupWikiSyntaxCommonWikiRadio.setEnabled(false);

        Button markupXWikiRadio = new Button(markupTypeGroup, SWT.RADIO);
        markupXWikiRadio.setText("XWiki");
        markupXWikiRadio.setData("markup_type", MarkupParser.MARKUP_TYPE_XWIKI);
        markupXWikiRadio.setEnabled(false);

        int markupType = preferenceStore.getInt("markup_type");
        radioButtons = markupTypeGroup.getChildren();
        for (Control child : radioButtons) {
            // Only the first button whose value matches is selected, and the loop stops there.
            if ((Integer) child.getData("markup_type") == markupType) {
                ((Button) child).setSelection(true);
                break;
            }
        }

        noDefaultAndApplyButton();

        return composite;
    }

    @Override
    public boolean performOk() {
        super.performOk();

        IPreferenceStore preferenceStore = getPreferenceStore();

        // The field is null when the page's contents were never built, and then the stored
        // location is kept.
        if (wikiLocation != null) {
            preferenceStore.setValue("wiki_location", wikiLocation.getText());
        }

        saveSpaceCharacter(preferenceStore);
        saveMarkupType(preferenceStore);
        return true;
    }

    private void saveMarkupType(IPreferenceStore preferenceStore) {
        Control[] radioButtons = markupTypeGroup.getChildren();
        for (Control child : radioButtons) {
            // The radio buttons allow at most one selection; if none is selected, markup_type
            // keeps its current value in the store.
            if (((Button) child).getSelection()) {
                preferenceStore.setValue("markup_type",
                        ((Integer) child.getData("markup_type")).intValue());
                break;
            }
        }
    }

    private void saveSpaceCharacter(IPreferenceStore preferenceStore) {
        Control[] radioButtons = spaceCharacterGroup.getChildren();
        for (Control child : radioButtons) {
            // Works the same way as saveMarkupType: the first selected button's value is written,
            // and with none selected the stored space character stays unchanged.
            if (((Button) child).getSelection()) {
                preferenceStore.setValue("space_character",
                        ((Integer) child.getData("space_character")).intValue());
                break;
            }
        }
    }
}
