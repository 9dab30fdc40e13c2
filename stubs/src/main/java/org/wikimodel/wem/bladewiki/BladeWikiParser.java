/*
 * Stand-in for the bLADE wiki parser, which no registry serves. It knows only what WikiD's
 * BladePreParser hands it: blocks of text separated by blank lines become paragraphs, the HTML
 * inside [< and >] is passed through as it is (even across blank lines), the external links
 * [address] and [[address][text]] that it leaves alone are reported as references, and all other
 * text is reported as written, so the listener escapes its special symbols.
 */
package org.wikimodel.wem.bladewiki;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.wikimodel.wem.IWemListener;
import org.wikimodel.wem.IWikiParser;
import org.wikimodel.wem.WikiParameters;
import org.wikimodel.wem.WikiParserException;
import org.wikimodel.wem.WikiReference;

public class BladeWikiParser implements IWikiParser {

	// The address schemes that BladePreParser leaves to this parser.
	private static final String SCHEME = "(?i:https?|ftp|file)://";

	// Groups: 1 passed-through HTML, 2 blank line, 3 line end, 4 spaces, 5 word, 6 address of
	// [address], 7 address and 8 text of [[address][text]]; else one symbol.
	private static final Pattern TOKEN = Pattern.compile(
			"\\[<(.*?)>\\]|((?:\\r?\\n[ \\t]*){2,})|(\\r?\\n)|([ \\t]+)|([\\p{L}\\p{N}]+)"
					+ "|\\[(" + SCHEME + "[^\\]]*)\\]|\\[\\[(" + SCHEME + "[^\\[\\]]+)\\]\\[([^\\[\\]]+)\\]\\]|.",
			Pattern.DOTALL);

	public void parse(Reader reader, IWemListener listener) throws WikiParserException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			int read;
			while ((read = reader.read(buffer)) > 0) {
				text.append(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new WikiParserException(e);
		}

		listener.beginDocument(WikiParameters.EMPTY);
		boolean inParagraph = false;
		String pendingSpace = null;
		Matcher matcher = TOKEN.matcher(text);
		while (matcher.find()) {
			if (matcher.group(2) != null) {
				if (inParagraph) {
					listener.endParagraph(WikiParameters.EMPTY);
					inParagraph = false;
				}
				pendingSpace = null;
			} else if (matcher.group(3) != null || matcher.group(4) != null) {
				// Spacing is written only once more text follows in the same paragraph.
				pendingSpace = inParagraph ? matcher.group() : null;
			} else {
				if (!inParagraph) {
					listener.beginParagraph(WikiParameters.EMPTY);
					inParagraph = true;
				} else if (pendingSpace != null) {
					if (pendingSpace.endsWith("\n")) {
						listener.onNewLine();
					} else {
						listener.onSpace(pendingSpace);
					}
				}
				pendingSpace = null;
				if (matcher.group(1) != null) {
					listener.onWord(matcher.group(1));
				} else if (matcher.group(5) != null) {
					listener.onWord(matcher.group(5));
				} else if (matcher.group(6) != null) {
					listener.onReference(new WikiReference(matcher.group(6)));
				} else if (matcher.group(7) != null) {
					listener.onReference(new WikiReference(matcher.group(7), matcher.group(8)));
				} else {
					listener.onSpecialSymbol(matcher.group());
				}
			}
		}
		if (inParagraph) {
			listener.endParagraph(WikiParameters.EMPTY);
		}
		listener.endDocument(WikiParameters.EMPTY);
	}
}
