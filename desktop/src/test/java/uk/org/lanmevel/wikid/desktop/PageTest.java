/*
 * Checks Page against a real wiki folder: rendering links, inner pages and escaped text, limits on
 * nested inner pages, saving as UTF-8, lookup in any letter case, and how page names become file
 * names. writeFile rescans the folder after each write, so the lookup table knows every new file.
 */
package uk.org.lanmevel.wikid.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import uk.org.lanmevel.wikid.common.Page;
import uk.org.lanmevel.wikid.common.WikiDPreferences;

public class PageTest extends WikiFolderTest {

	private static final String LINK = "href=\"http://pages.example/wikidpage.htm?id=";

	@Test
	public void bladePageShowsLinksInnerPageAndTextAsWritten() throws Exception {
		writeFile("Existing.txt", "Inner text\n");
		writeFile("home.txt", "[Existing]\n[Missing]\n\n[^Existing]\n\na < b & c\n");

		// The markup type left by createWiki is expected to render Blade syntax.
		String html = new Page(Page.HOME_PAGE_NAME, prefs).getHtml();

		assertTrue(html, html.contains("<a class=\"internal\" " + LINK + "Existing\">Existing</a>"));
		assertTrue(html, html.contains("<a class=\"internal_broken\" " + LINK + "Missing\">Missing</a>"));
		assertTrue(html, html.matches("(?s).*<div class=\"inner_0\">.*Inner text.*"));
		assertTrue(html, html.contains("a &lt; b &amp; c"));
	}

	@Test
	public void innerPagesNestTwoDeepAndMissingOnesShowTheirName() throws Exception {
		// Loop embeds itself. Two levels are expected (inner_0, then inner_1), then an
		// inner_maxExceeded div in place of further nesting.
		writeFile("Loop.txt", "Again [^Loop] and [^Nowhere]\n");

		String html = new Page("Loop", prefs).getHtml();

		assertTrue(html, html.matches("(?s).*inner_0.*inner_1.*<div class=\"inner_maxExceeded\">.*"));
		assertTrue(html, html.contains("<span class=\"missinginner\">^Nowhere</span>"));
	}

	@Test
	public void savedPageIsWrittenAsUtf8AndFoundInAnyLetterCase() throws Exception {
		new Page("New Page", prefs).setMarkup("Caf\u00e9 \u20ac\n");

		// The space in "New Page" is stored in the file name as %20.
		byte[] saved = Files.readAllBytes(new File(wiki, "New%20Page.txt").toPath());
		assertEquals("Caf\u00e9 \u20ac\n", new String(saved, StandardCharsets.UTF_8));
		// Lower- and upper-case names find the file saved as "New%20Page", through the
		// case-insensitive lookup table.
		assertTrue(Page.pageExists(Page.getEncodedName("new page", prefs), prefs));
		assertEquals("Caf\u00e9 \u20ac\n", new Page("NEW PAGE", prefs).getMarkup());

		File otherWiki = temp.newFolder("other");
		// Scanning another, empty folder replaces the table, so the page is no longer found.
		prefs.scanDirectory(otherWiki);
		assertFalse(Page.pageExists(Page.getEncodedName("New Page", prefs), prefs));
	}

	@Test
	public void encodedNameUsesTheChosenSpaceCharacter() throws Exception {
		// In both settings, '/' becomes %2F and the apostrophe is kept. Only the encoding of the
		// space follows the preference.
		assertEquals("it's%20a%2Fb", Page.getEncodedName("it's a/b", prefs));

		prefs.preferenceStore.setValue("space_character", WikiDPreferences.SPACE_CHARACTER_UNDERSCORE);
		assertEquals("it's_a%2Fb", Page.getEncodedName("it's a/b", prefs));
	}
}
