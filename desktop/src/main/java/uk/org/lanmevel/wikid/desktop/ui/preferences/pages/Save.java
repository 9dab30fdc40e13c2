/*
 * Lets the user turn auto-save on or off and choose its interval in minutes, kept under the
 * "auto_save" and "auto_save_delay" preference keys. createContents registers defaults, builds a
 * checkbox, spinner and label, and loads the stored values into them. The checkbox enables or
 * disables the spinner, and each spinner edit runs validateInput, which marks the page invalid
 * while the text is not a whole number from 1 to 15. performOk writes both widget values back to
 * the store.
 */
package uk.org.lanmevel.wikid.desktop.ui.preferences.pages;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class Save extends PreferencePage {
  private Spinner autoSaveTime = null;
  private Button autoSave = null;

  public Save() {
    super("Save");
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(3, false));

    IPreferenceStore store = getPreferenceStore();
    // Defaults are set before the reads below, so a store with no saved values yields auto-save on
    // with a 2 minute delay.
    store.setDefault("auto_save",
        true);
    store.setDefault("auto_save_delay",
        2);

    // Auto Save Checkbox
    autoSave = new Button(composite, SWT.CHECK);
    autoSave.setText("Automatically save every");
    autoSave.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent se) {
        // Runs only on selection events, which come after createContents has assigned the spinner.
        autoSaveTime.setEnabled(((Button) se.widget).getSelection());
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent se) {
        widgetSelected(se);
      }
    });
    autoSave.setSelection(store.getBoolean("auto_save"));

    // Auto Save Time
    autoSaveTime = new Spinner(composite, SWT.WRAP | SWT.BORDER);
    autoSaveTime.setMinimum(1);
    autoSaveTime.setMaximum(15);
    autoSaveTime.setSelection(store.getInt("auto_save_delay"));
    // Starts the spinner in the same enabled state the checkbox listener would give it.
    autoSaveTime.setEnabled(autoSave.getSelection());
    autoSaveTime.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent me) {
        validateInput();
      }
    });

    new Label(composite, SWT.LEFT).setText(" minutes");

    // Without Apply or Restore Defaults buttons, values reach the store only through performOk.
    noDefaultAndApplyButton();
    return composite;
  }

  @Override
  public boolean performOk() {
    super.performOk();
    IPreferenceStore store = getPreferenceStore();
    store.setValue("auto_save",
        autoSave.getSelection());
    store.setValue("auto_save_delay",
        autoSaveTime.getSelection());
    return true;
  }

  private void validateInput() {
    String error = null;
    int messageType = IMessageProvider.NONE;

    try {
      // For example "20" parses but fails the range check, while "" or "abc" throws
      // NumberFormatException.
      int num = Integer.parseInt(autoSaveTime.getText());
      if (num > autoSaveTime.getMaximum() || num < autoSaveTime.getMinimum()) {
        error = "Auto save time must be between 1 and 15 minutes";
        messageType = IMessageProvider.ERROR;
      }
    } catch (NumberFormatException nfe) {
      error = "Auto save time must be set to a valid number";
      messageType = IMessageProvider.ERROR;
    }

    if (error == null) {
      setValid(true);
      // Both message slots are cleared so an earlier error disappears once the input is valid
      // again.
      setMessage(null);
      setErrorMessage(null);
    } else {
      setValid(false);
      if (messageType == IMessageProvider.ERROR) {
        setErrorMessage(error);
      } else {
        setMessage(error, messageType);
      }
    }
  }
}
