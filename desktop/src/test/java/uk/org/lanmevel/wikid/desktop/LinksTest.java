/*
 * Renders short snippets with the parser for each markup type and checks the links made for
 * existing and missing pages, inner pages and external addresses. Page A is written before each
 * test, so links to A should carry the "internal" class and links to B the "internal_broken"
 * class.
 */
package uk.org.lanmevel.wikid.desktop;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import uk.org.lanmevel.wikid.common.MarkupParser;
import uk.org.lanmevel.wikid.common.Page;

public class LinksTest extends WikiFolderTest {

	/**
	 * The prefix is quoted with \Q and \E in assertLink, so its dots and question mark match
	 * literally.
	 */
	private static final String PREFIX = "http://pages.example/wikidpage.htm?id=";

	@Before
	public void createPageA() throws Exception {
		writeFile("A.txt", "Text of A\n");
	}

	private static void assertLink(String html, String cssClass, String page, String text) {
		// The pattern accepts either quote around the href and further attributes such as title.
		// The (?s) flag lets .* run across line ends in the rendered HTML.
		assertTrue(html, html.matches("(?s).*<a class=\"" + cssClass + "\" href=[\"']\\Q" + PREFIX + page
				+ "\\E[\"'][^>]*>\\Q" + text + "\\E</a>.*"));
	}

	@Test
	public void twoLinksOnOneLineAreTwoLinksInEveryMarkup() {
		useMarkup(MarkupParser.MARKUP_TYPE_MARKDOWN);
		String html = render("[a](A) and [b](B) and [ext](http://x.org)");
		assertLink(html, "internal", "A", "a");
		assertLink(html, "internal_broken", "B", "b");
		assertTrue(html, html.contains("<a href=\"http://x.org\">ext</a>"));
		html = render("[a](A \"t1\") and [b](B \"t2\")");
		assertTrue(html, html.contains(PREFIX + "A\" title=\"t1\">a</a>"));
		assertTrue(html, html.contains(PREFIX + "B\" title=\"t2\">b</a>"));

		// MediaWiki and Creole share the [[page|text]] syntax, so one loop checks both.
		for (int markupType : new int[] { MarkupParser.MARKUP_TYPE_MEDIAWIKI, MarkupParser.MARKUP_TYPE_CREOLE }) {
			useMarkup(markupType);
			html = render("[[A|a]] and [[B|b]]");
			assertLink(html, "internal", "A", "a");
			assertLink(html, "internal_broken", "B", "b");
		}

		useMarkup(MarkupParser.MARKUP_TYPE_BLADE);
		html = render("[A] and [B]");
		assertLink(html, "internal", "A", "A");
		assertLink(html, "internal_broken", "B", "B");
		// [^name] embeds a page's text. For a missing page, the name with its caret is shown in a
		// missinginner span.
		html = render("[^A] and [^B]");
		assertTrue(html, html.contains("Text of A"));
		assertTrue(html, html.contains("<span class=\"missinginner\">^B</span>"));
		// Blade external addresses become plain links with no class, and the bare form uses the
		// address as its text.
		html = render("[http://x.org/raw] and [[http://x.org/ann][Ann's page]]");
		assertTrue(html, html.matches("(?s).*<a href='http://x.org/raw'[^>]*>http://x.org/raw</a>.*"));
		assertTrue(html, html.contains("<a href='http://x.org/ann'>Ann's page</a>"));
	}

	@Test
	public void dollarAndSpaceInALinkAreKept() throws Exception {
		// Saving the page creates "cost $5". MediaWiki puts the space in the href as %20, Blade
		// keeps it as a space, and both keep the dollar sign.
		new Page("cost $5", prefs).setMarkup("Five\n");

		useMarkup(MarkupParser.MARKUP_TYPE_MEDIAWIKI);
		assertLink(render("[[cost $5]]"), "internal", "cost%20$5", "cost $5");

		useMarkup(MarkupParser.MARKUP_TYPE_BLADE);
		assertLink(render("[cost $5]"), "internal", "cost $5", "cost $5");
	}

	@Test
	public void markupWithoutParserIsShownAsMarkdown() {
		useMarkup(MarkupParser.MARKUP_TYPE_JSPWIKI);
		String html = render("some __bold__ [A]");
		// Double underscores become strong, as in Markdown, while [A] stays literal text.
		assertTrue(html, html.contains("some <strong>bold</strong> [A]"));
	}
}
