/*
 * Desktop preferences backed by a JFace PreferenceStore file named wikid.pref. The file sits in
 * the directory named by the wikid.appDataPath system property, or in the working directory when
 * that property is missing or does not give a directory. The constructor loads the file and
 * registers defaults taken from the base class, so keys that were never stored read as those
 * defaults. The put methods write to disk at once, and the public store field is used directly by
 * the preference dialog.
 */
package uk.org.lanmevel.wikid.desktop.ui.preferences;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.eclipse.jface.preference.PreferenceStore;

import uk.org.lanmevel.wikid.common.WikiDPreferences;

public class WikiDDesktopPreferences extends WikiDPreferences {

    private static final String PREFERENCES_FILE_NAME = "wikid.pref";
    private static final String CSS_DIRECTORY_NAME = "imported_css";
    /**
     * Public so that the preference dialog and its pages work on this same store instance.
     */
    public final PreferenceStore preferenceStore;

    private static final String PROPERTY_APP_DATA_PATH = "wikid.appDataPath";

    public WikiDDesktopPreferences() {
        Optional<File> appDataDir = getAppDataDir();

        String prefsStorePath = appDataDir
            .map(appDataFile -> new File(appDataFile, PREFERENCES_FILE_NAME).getPath())
            .orElse(PREFERENCES_FILE_NAME);

        preferenceStore = new PreferenceStore(prefsStorePath);
        try {
            // When the file does not exist yet, load throws IOException; the store starts empty
            // and is created on the first save.
            preferenceStore.load();
        } catch (IOException ioe) {
            // do nothing, preference store just won't have a file at the
            // location
        }
        // Defaults are held apart from stored values, so a key missing from the file reads as its
        // default; keys given no default here read as an empty string, 0 or false.
        preferenceStore.setDefault("space_character", getDefaultInt("space_character"));
        preferenceStore.setDefault("markup_type", getDefaultInt("markup_type"));
        preferenceStore.setDefault("first_launch_ever",
                getDefaultBoolean("first_launch_ever"));
        preferenceStore.setDefault("auto_save", getDefaultBoolean("auto_save"));
        preferenceStore.setDefault("auto_save_delay", getDefaultInt("auto_save_delay"));
    }

    public int getInt(String name) {
        return preferenceStore.getInt(name);
    }

    @Override
    public String getString(String name) {
        return preferenceStore.getString(name);
    }

    @Override
    public void putString(String name, String value) {
        // Each put saves the whole file at once; if the save fails the error is only printed and
        // the value stays in memory.
        preferenceStore.setValue(name, value);
        try {
            preferenceStore.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean getBoolean(String name) {
        return preferenceStore.getBoolean(name);
    }

    public void putBoolean(String name, Boolean value) {
        preferenceStore.setValue(name, value.booleanValue());
        try {
            preferenceStore.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getCssStoragePath() {
        Optional<File> appDataPath = getAppDataDir();

        // Resolved on every call: with the property set to /data this gives /data/imported_css,
        // and without it imported_css relative to the working directory.
        File cssDir = appDataPath
            .map(dir -> new File(dir, CSS_DIRECTORY_NAME))
            .orElseGet(() -> new File(CSS_DIRECTORY_NAME));
        if (!cssDir.exists()) {
            // mkdir creates only the last level and its result is not checked, so the path is
            // returned even if the directory could not be made.
            cssDir.mkdir();
        }
        return cssDir.getPath();
    }

    private Optional<File> getAppDataDir() {
        String appdataPath = System.getProperty(PROPERTY_APP_DATA_PATH, null);
        if (appdataPath != null) {
            File appDataDir = new File(appdataPath);
            if (!appDataDir.exists()) {
                // mkdirs also creates missing parent directories.
                appDataDir.mkdirs();
            }
            // A path that names an existing regular file fails this check, so the caller falls
            // back to the working directory.
            if (appDataDir.isDirectory()) {
                return Optional.of(appDataDir);
            }
        }
        return Optional.empty();
    }
}
