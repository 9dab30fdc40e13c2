package uk.org.lanmevel.wikid.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

import uk.org.lanmevel.wikid.common.parsers.LinkPreParser;

/**
 * A wiki page whose markup is held in memory after the first load from a file in the wiki folder.
 */
public class Page {
	public static final String HOME_PAGE_NAME = "home";
	public static final String FILE_SUFFIX = ".txt";

	// How deeply will we nest inner pages?
	private static final int MAX_INNER_PAGES = 2;

	private static final String DOC_TYPE_DECLARATION = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">";

	private static final String EMPTY_STRING = "";

	// Markup source for the page.
	private String pageMarkupText = EMPTY_STRING;

	// Filename to use for the page, if saved.
	private String fileName = null;

	// Page-Name as it should be displayed to the user
	private String pageNameHuman = null;

	// Where was the scroll bars in this page the last time it was edited?
	private int scrollLocationEdit = 0;

	// Where was the scroll bars in this page the last time it was viewed?
	private int scrollLocationView = 0;

	private FileNameLookupTable fileNameLookupTable = null;
	private WikiDPreferences prefs = null;

	// The wiki folder when the page was created; the page is saved to it even after the wiki
	// location changes.
	private String wikiLocation = null;

	/**
	 * Get the encoded name of a page. Spaces are replaced with the
	 * user-defined space character, other characters are url encoded, except
	 * apostrophes.
	 * 
	 * @return Page name encoded for use in a url or file name.
	 */
	public static String getEncodedName(String name, WikiDPreferences prefs)
			throws UnsupportedEncodingException {

		String spaceCharacter = prefs.getSpaceChar();

		StringBuilder encodedNameBuilder = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			String toEncode = new String(new char[] { name.charAt(i) });
			if (!toEncode.equals(" ")) {
				if (!toEncode.equals("'")) {
					// Encode every character except apostrophes.
					encodedNameBuilder
							.append(URLEncoder.encode(toEncode, "UTF-8"));
				} else {
					// If it was an apostrophe then we don't encode it.
					encodedNameBuilder.append(toEncode);
				}
			} else {
				// Use the user-defined character to replace spaces.
				encodedNameBuilder.append(spaceCharacter);
			}
		}
		return encodedNameBuilder.toString();
	}

	/**
	 * Create the Page object representing a given name.
	 */
	public Page(String name, WikiDPreferences prefs) {
		try {
			fileNameLookupTable = prefs.getLookupTable();

			this.prefs = prefs;
			wikiLocation = prefs.getString("wiki_location");
			pageNameHuman = name;

			// The encoded name plus ".txt" is the default file name; an existing lookup table
			// entry overrides it.
			fileName = getEncodedName(name, prefs) + FILE_SUFFIX;

			// See if fileNameLookupTable already has a filename for this page.
			String existingName = fileNameLookupTable.getFileName(fileName);
			if (null != existingName) {
				// If it does, use it.
				fileName = existingName;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Getter for the page name.
	 * 
	 * @return The name of the page, unencoded.
	 */
	public String getPageName() {
		return pageNameHuman;
	}

	/**
	 * Get an Html representation, reload markup from disk if requested
	 * 
	 * @param reload
	 *            Should the markup version be reloaded?
	 * @return Html source for the page.
	 */

	public String getHtml(boolean reload) {
		// An empty page counts as not loaded, so empty pages are read from disk again on every
		// call.
		if (EMPTY_STRING.equals(pageMarkupText) || reload)
			getMarkup(true);

		if (!prefs.wikiLocationIsValid()) {
			return "Wiki location hasn't been set.  Set it in the application preferences";
		}

		if (pageMarkupText.equals(EMPTY_STRING)) {
			return ("Empty page.  Edit it to create a new page");
		}

		String wikiStyleName = prefs.getString("wiki_style");
		String cssContent = EMPTY_STRING;
		// A blank style name or "None" leaves the style element empty.
		if (!wikiStyleName.equals(EMPTY_STRING)
				&& !wikiStyleName.equals("None")) {
			StyleManager styleManager = new StyleManager(prefs);
			cssContent = styleManager.getCss(wikiStyleName);
		}

		String pageHeader = DOC_TYPE_DECLARATION
				+ System.getProperty("line.separator");
		pageHeader += "<HTML><HEAD><STYLE type=\"text/css\">" + cssContent
				+ "</STYLE>";
		// Set meta tag to ensure file is read as utf-8
		pageHeader += "<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" />";
		pageHeader += "</HEAD><BODY>";

		String pageFooter = "</BODY></HTML>";

		return pageHeader + MarkupParser.getHtml(pageMarkupText, prefs)
				+ pageFooter;

	}

	/**
	 * Get an Html representation
	 * 
	 * @return Html source for the page.
	 */

	public String getHtml() {
		return getHtml(false);
	}

	/**
	 * For use in multi-part pages; pages included within a page.
	 * 
	 * @param depth
	 *            Nesting depth within the pages; for controlling max depth.
	 * @return Html source for the page with a link back to the Page.
	 */
	public String getHtmlAsInnerPage(int depth) {
		// This reads from disk only when the wiki location is valid.
		if (EMPTY_STRING.equals(pageMarkupText))
			getMarkup();

		if (pageMarkupText.equals(EMPTY_STRING))
			return "<span class=\"missinginner\">^" + pageNameHuman + "</span>";

		// Compose the page from the String
		String pageHeader;
		String pageContent;

		String pageFooter = "</div>";
		String linkToInnerPage = "<div class=\"innerlink\">"
				+ "<a class=\"internal\" href=\"" + LinkPreParser.INTERNAL_PAGE_LINK_PREFIX
				+ pageNameHuman + "\">" + pageNameHuman + "</a>" + "</div>";

		if (depth < MAX_INNER_PAGES) {
			pageHeader = "<div class=\"inner_" + depth + "\">";
			// Depth + 1 carries the nesting level into links within this inner page.
			pageContent = MarkupParser.getHtml(pageMarkupText, depth + 1, prefs)
					+ linkToInnerPage;
		} else {
			pageHeader = "<div class=\"inner_maxExceeded\">";
			pageContent = "[^max depth reached";
		}

		return pageHeader + pageContent + pageFooter;

	}

	/**
	 * If not already read, read markup from disk.
	 * 
	 * @return Markup source for the page.
	 */
	public String getMarkup() {
		return getMarkup(false);
	}

	/**
	 * If not already read (or if forced), read markup from disk.
	 * 
	 * @param forceReload
	 *            Force reload of markup from disk?
	 * @return Markup source for the page.
	 */
	private String getMarkup(boolean forceReload) {
		// Already read?
		if (prefs.wikiLocationIsValid()
				&& (EMPTY_STRING.equals(pageMarkupText) || forceReload)) {
			try {
				File wikiDir = new File(prefs.getString("wiki_location"));
				File page = new File(wikiDir, fileName);
				pageMarkupText = Page.readFile(page);
			} catch (NullPointerException npe) {
				pageMarkupText = EMPTY_STRING;
			}
		}

		return pageMarkupText;
	}

	public void setMarkup(String text) {
		// Saving happens only when the text changes, so passing identical text writes nothing. A
		// null text throws here.
		if (!pageMarkupText.equals(text)) {
			// if the new text differs from the saved text, save the new text
			pageMarkupText = text;
			savePage();
		}
	}

	/**
	 * Attempts to save the current value of pageMarkupText to disk. Errors are
	 * written to System.err, and otherwise they are ignored.
	 */
	private void savePage() {
		File wikiDir = new File(wikiLocation);
		File page = new File(wikiDir, fileName);

		// The new file name is registered first, so pageExists reports the page even if the write
		// below fails.
		if (null == fileNameLookupTable.getFileName(fileName)) {
			fileNameLookupTable.addFileName(fileName);
		}

		Writer out = null;

		try {
			// Overwrites the whole file as UTF-8, with no append.
			out = new OutputStreamWriter(new FileOutputStream(page, false),
					"UTF-8");
			out.write(pageMarkupText);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reload the page source from disk
	 * 
	 * @return True if the page changed during refresh
	 */
	public boolean refreshFromDisk() {
		String currentMarkup = pageMarkupText;
		pageMarkupText = getMarkup(true);

		boolean markupHasChanged;

		// getMarkup never sets null, so this compares the old and reloaded strings.
		if (currentMarkup == null) {
			markupHasChanged = (pageMarkupText != null);
		} else {
			markupHasChanged = !currentMarkup.equals(pageMarkupText);
		}
		return markupHasChanged;
	}

	/**
	 * Reads a UTF-8 text file from disk, ending every line with the system
	 * line separator.
	 * 
	 * @param file
	 *            The file to be read.
	 * @return The text read, or an empty string if the file does not exist.
	 *         Read errors are printed and whatever was read so far is
	 *         returned.
	 */
	private static String readFile(File file) {

		StringBuilder pageSource = new StringBuilder();
		BufferedReader reader = null;
		try {
			// Must set the encoding to utf-8 so this doesn't break when files
			// are read from zip files.
			InputStreamReader inputStream = new InputStreamReader(
					new FileInputStream(file), "UTF-8");
			reader = new BufferedReader(inputStream);

			String text;
			while ((text = reader.readLine()) != null) {
				pageSource.append(text).append(
						System.getProperty("line.separator"));
			}
		} catch (FileNotFoundException fnf) {
			// It should be possible to create new pages without problems.
			return EMPTY_STRING;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return pageSource.toString();

	}

	public static boolean pageExists(String name, WikiDPreferences prefs) {
		FileNameLookupTable fnlt = prefs.getLookupTable();
		// Existence depends only on the lookup table, not on the file system; name must already be
		// encoded.
		return null != fnlt.getFileName(name + FILE_SUFFIX);
	}

	/**
	 * Set the location of the text view scroll bars so we can return to it next
	 * time
	 * 
	 * @param scrollLocation
	 */
	public void setScrollLocationEdit(int scrollLocation) {
		scrollLocationEdit = scrollLocation;
	}

	/**
	 * Get the stored location of the text view scroll bar
	 * 
	 * @return
	 */
	public int getScrollLocationEdit() {
		return scrollLocationEdit;
	}

	/**
	 * Set the location of the html view scroll bars so we can return to it next
	 * time
	 * 
	 * @param scrollLocation
	 */
	public void setScrollLocationView(int scrollLocation) {
		scrollLocationView = scrollLocation;
	}

	/**
	 * Get the stored location of the html view scroll bar
	 * 
	 * @return
	 */
	public int getScrollLocationView() {
		return scrollLocationView;
	}
}
