package uk.org.lanmevel.wikid.desktop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import uk.org.lanmevel.wikid.common.MarkupParser;
import uk.org.lanmevel.wikid.desktop.ui.preferences.WikiDDesktopPreferences;

/**
 * Gives each test the program's preferences in a new app-data folder, and a new wiki folder.
 */
public abstract class WikiFolderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected WikiDDesktopPreferences prefs;
	protected File wiki;

	@Before
	public void createWiki() throws IOException {
		// Set before the preferences are created, so they use a new app-data folder.
		System.setProperty("wikid.appDataPath", temp.newFolder("appdata").getPath());
		prefs = new WikiDDesktopPreferences();
		wiki = temp.newFolder("wiki");
		prefs.putString("wiki_location", wiki.getPath());
		prefs.scanDirectory(wiki);
		useMarkup(prefs.getInt("markup_type"));
	}

	/**
	 * Parsers are declared from the current markup type, so they are declared again after each
	 * change.
	 */
	protected void useMarkup(int markupType) {
		prefs.preferenceStore.setValue("markup_type", markupType);
		MarkupParser.declareParsers(prefs);
	}

	/** Writes a file into the wiki folder and scans the folder as WikiD does. */
	protected void writeFile(String fileName, String text) throws IOException {
		Files.write(new File(wiki, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Rescanning makes the new page known, so links to it are not shown as broken.
		prefs.scanDirectory(wiki);
	}

	protected String render(String markup) {
		return MarkupParser.getHtml(markup, prefs);
	}
}
