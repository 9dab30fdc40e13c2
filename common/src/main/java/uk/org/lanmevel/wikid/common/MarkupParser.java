package uk.org.lanmevel.wikid.common;

import com.petebevin.markdown.MarkdownProcessor;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.wikimodel.wem.IWikiParser;
import org.wikimodel.wem.IWikiPrinter;
import org.wikimodel.wem.WikiParserException;
import org.wikimodel.wem.bladewiki.BladeWikiParser;
import org.wikimodel.wem.creole.CreoleWikiParser;
import org.wikimodel.wem.mediawiki.MediaWikiParser;
import org.wikimodel.wem.xhtml.PrintListener;

import uk.org.lanmevel.wikid.common.parsers.BladePreParser;
import uk.org.lanmevel.wikid.common.parsers.CreolePreParser;
import uk.org.lanmevel.wikid.common.parsers.LinkPreParser;
import uk.org.lanmevel.wikid.common.parsers.MarkDownPreParser;
import uk.org.lanmevel.wikid.common.parsers.MediaWikiPreParser;

public class MarkupParser
{
	public static final int MARKUP_TYPE_CREOLE = 1;
	public static final int MARKUP_TYPE_GOOGLEWIKI = 2;
	public static final int MARKUP_TYPE_JSPWIKI = 3;
	public static final int MARKUP_TYPE_MARKDOWN = 4;
	public static final int MARKUP_TYPE_MEDIAWIKI = 5;
	public static final int MARKUP_TYPE_WIKISYNTAXCOMMON = 6;
	public static final int MARKUP_TYPE_XWIKI = 7;
	public static final int MARKUP_TYPE_BLADE = 8;

	/**
	 * Parser state is static and is set by declareParsers; getHtml uses whichever parser was
	 * declared last.
	 */
	private static int markupType = MarkupParser.MARKUP_TYPE_MARKDOWN;

	private static LinkPreParser linkPreParser = null;

	private static MarkdownProcessor markdownParser = null;

	private static IWikiParser wikiModelParser = null;
	/**
	 * One shared buffer collects output from the wiki printer; it is cleared before each parse, so
	 * calls must not run concurrently or re-enter, as the inner page rendering from link
	 * pre-parsing can do.
	 */
	private static StringBuilder htmlOutputBuilder = new StringBuilder();
	static IWikiPrinter printer = new IWikiPrinter() {

		public void println(String text)
		{
			htmlOutputBuilder.append(text + System.getProperty("line.separator"));
		}

		public void print(String text)
		{
			htmlOutputBuilder.append(text);
		}
	};

	public static void declareParsers(WikiDPreferences prefs)
	{
		markupType = prefs.getInt("markup_type");

		// Types without a case, such as Google wiki, JSPWiki, XWiki and the common wiki syntax,
		// fall back to Markdown.
		switch(markupType)
		{
		case MARKUP_TYPE_MARKDOWN:
			markdownParser = new MarkdownProcessor();
			linkPreParser = new MarkDownPreParser();
			break;

		case MARKUP_TYPE_MEDIAWIKI:
			wikiModelParser = new MediaWikiParser();
			linkPreParser = new MediaWikiPreParser();
			break;

		case MARKUP_TYPE_CREOLE:
			wikiModelParser = new CreoleWikiParser();
			linkPreParser = new CreolePreParser();
			break;

		case MARKUP_TYPE_BLADE:
			wikiModelParser = new BladeWikiParser();
			linkPreParser = new BladePreParser();
			break;

		default:
			System.out.println("Parser not implemented in MarkupParser.java");
			//Use markdown as a sensible default:
			markupType = MARKUP_TYPE_MARKDOWN;
			markdownParser = new MarkdownProcessor();
			linkPreParser = new MarkDownPreParser();
			break;
		}
	}

	/**
	 * @param markup
	 *            The markup to be parsed into html.
	 * @return The resulting html.
	 */
	public static String getHtml(String markup, WikiDPreferences prefs)
	{
		// Depth 0 means a top-level page; inner pages pass a greater depth.
		return MarkupParser.getHtml(markup, 0, prefs);
	}

	/**
	 * @param markup
	 *            The markup to be parsed into html.
	 * @return The resulting html.
	 */
	public static String getHtml(String markup, final int innerPageDepth, WikiDPreferences prefs)
	{
		if(markup == null)
		{
			return null;
		}
		// Internal links are rewritten before parsing, so the parser sees only the URL form that
		// postParseInternalLinks expects.
		String result = preParseInternalLinks(markup, innerPageDepth, prefs);

		switch(markupType)
		{
		case MARKUP_TYPE_MARKDOWN:
			result = markdownParser.markdown(result);
			break;

		case MARKUP_TYPE_MEDIAWIKI:
		case MARKUP_TYPE_CREOLE:
		case MARKUP_TYPE_BLADE:

			htmlOutputBuilder.delete(0, htmlOutputBuilder.length());
			try
			{
				wikiModelParser.parse(new StringReader(result), new PrintListener(printer));
				result = htmlOutputBuilder.toString();
			}
			catch(WikiParserException e)
			{
				// On a parse error the original markup is returned, with no link pre-parsing,
				// after the error text.
				result = "Error: Unable to parse." + System.getProperty("line.separator") + "Details: " + e.getMessage()
						+ System.getProperty("line.separator") + markup;
			}

			break;

		default:
			result = markup;
			break;
		}

		result = postParseInternalLinks(result, prefs);
		return result;
	}

	private static String postParseInternalLinks(String html, WikiDPreferences prefs)
	{
		// Internal links use a fixed placeholder URL whose id holds the page name, where a space
		// may stand as %20.
		Pattern pattern = Pattern.compile("href=[\"']" + Pattern.quote(LinkPreParser.INTERNAL_PAGE_LINK_PREFIX) + "(.+?)[\"']");
		Matcher matcher = pattern.matcher(html);
		StringBuffer myStringBuffer = new StringBuffer();

		while(matcher.find())
		{
			String cssClass = "internal";
			try
			{
				// A link is styled "internal_broken" when no lookup table entry exists for its
				// encoded name.
				if(!Page.pageExists(Page.getEncodedName(matcher.group(1).replace("%20", " "), prefs), prefs))
				{
					cssClass += "_broken";
				}
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			//matcher.group() will return the matched group
			matcher.appendReplacement(myStringBuffer,
					Matcher.quoteReplacement("class=\"" + cssClass + "\" " + matcher.group()));
		}

		// Now that all of the matches have been appended to the string buffer the tail needs
		// to be added
		matcher.appendTail(myStringBuffer);

		return myStringBuffer.toString();
	}

	private static String preParseInternalLinks(String markup, int innerPageDepth, WikiDPreferences prefs)
	{

		Pattern pattern = Pattern.compile(linkPreParser.getLinkRegex());
		Matcher matcher = pattern.matcher(markup);
		StringBuffer myStringBuffer = new StringBuffer();

		while(matcher.find())
		{
			// Matches that are not replaced are left alone, so appendTail or the next
			// appendReplacement copies them unchanged.
			if(linkPreParser.checkIfThisMatchShouldBeReplaced(linkPreParser.getUrlFromLinkRegexMatch(matcher)))
			{
				// The replacement is quoted, so any '$' or '\' in it is kept as written.
				matcher.appendReplacement(myStringBuffer,
						Matcher.quoteReplacement(linkPreParser.computeReplacementString(matcher, innerPageDepth, prefs)));
			}
		}
		// Now that all of the matches have been appended to the string buffer the tail needs
		// to be added
		matcher.appendTail(myStringBuffer);

		return myStringBuffer.toString();
	}
}
