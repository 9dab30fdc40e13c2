/*
 * Covers StyleManager installing the bundled CSS, adding, reading and deleting a user style, and
 * EmbeddedResourceHelper choosing the markup reference by markup type. Each test has a new
 * app-data folder, so no style is stored when a test starts.
 */
package uk.org.lanmevel.wikid.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import uk.org.lanmevel.wikid.common.EmbeddedResourceHelper;
import uk.org.lanmevel.wikid.common.MarkupParser;
import uk.org.lanmevel.wikid.common.Page;
import uk.org.lanmevel.wikid.common.StyleManager;

public class StylesAndReferenceTest extends WikiFolderTest {

	@Test
	public void bundledStylesAreInstalledAndStyleOneIsUsed() throws Exception {
		StyleManager styles = new StyleManager(prefs);
		styles.installEmbeddedCss(false);

		// After installing, "None" is expected first, then the three bundled styles in order, and
		// "Style 1" becomes the chosen style.
		assertArrayEquals(new String[] { "None", "Style 1", "Style 2", "Style 3" }, styles.getStyleNames());
		assertEquals("Style 1", prefs.getString("wiki_style"));
		// A second StyleManager reads back what the first one stored.
		String css = new StyleManager(prefs).getCss("Style 1");
		assertTrue(css.contains(".internal_broken"));
		assertFalse(css.equals(styles.getCss("Style 2")));
		writeFile("home.txt", "Hello\n");
		// The rendered page must contain the chosen style's CSS text.
		assertTrue(new Page(Page.HOME_PAGE_NAME, prefs).getHtml().contains(css));
	}

	@Test
	public void addedStyleCanBeReadAndDeleted() throws Exception {
		File cssFile = temp.newFile("mine.css");
		Files.write(cssFile.toPath(), "body { color: red; }\n".getBytes());
		StyleManager styles = new StyleManager(prefs);

		// Returns true when the copy is stored. A name holding ".." is refused with false, so no
		// file is written outside the CSS folder.
		assertTrue(styles.saveNewCssFile(cssFile.getPath(), "Mine"));
		// Making Mine the current style lets the test check that deleting it resets wiki_style to
		// an empty string.
		prefs.putString("wiki_style", "Mine");
		assertEquals("body { color: red; }\n", new StyleManager(prefs).getCss("Mine"));
		assertFalse(styles.saveNewCssFile(cssFile.getPath(), "../outside"));

		styles.deleteStyle("Mine");
		assertFalse(new StyleManager(prefs).styleExists("Mine"));
		assertFalse(new File(prefs.getCssStoragePath(), "Mine.css").exists());
		assertEquals("", prefs.getString("wiki_style"));
	}

	@Test
	public void markupReferenceFollowsTheMarkupType() {
		prefs.preferenceStore.setValue("markup_type", MarkupParser.MARKUP_TYPE_BLADE);
		String reference = EmbeddedResourceHelper.getMarkupReference(prefs);
		assertTrue(reference.contains("[^page name]"));
		// The reference is a whole HTML document.
		assertTrue(reference.trim().endsWith("</body></html>"));

		prefs.preferenceStore.setValue("markup_type", MarkupParser.MARKUP_TYPE_MEDIAWIKI);
		assertTrue(EmbeddedResourceHelper.getMarkupReference(prefs).contains("[[page name|link text]]"));

		prefs.preferenceStore.setValue("markup_type", MarkupParser.MARKUP_TYPE_MARKDOWN);
		// Markdown has no reference, so the fallback body is expected.
		assertTrue(EmbeddedResourceHelper.getMarkupReference(prefs).endsWith("<body>Unknown markup type</body></html>"));
	}
}
