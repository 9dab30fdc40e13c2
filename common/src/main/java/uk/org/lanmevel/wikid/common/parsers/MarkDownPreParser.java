package uk.org.lanmevel.wikid.common.parsers;

import java.util.regex.Matcher;

import uk.org.lanmevel.wikid.common.WikiDPreferences;

/**
 * Markdown links are normally surrounded by [ ]( ). You can also add titles to these links,
 * which follow the link after optional spaces or tabs and are surrounded by " " quotation marks.
 * This object pre-parses such links to allow access.
 */
public class MarkDownPreParser extends LinkPreParser {

	/**
	 * Get the regex that should be used to find all matches.
	 * @return
	 */
	@Override
	public String getLinkRegex() {
		// Matches: [link description](some link "Optional title") 
		return "\\[(.+?)\\]\\((.+?)([ \\t]*\"(.+?)\")?\\)";
	}

	@Override
	public String computeReplacementString(Matcher match, int innerPageDepth, WikiDPreferences prefs) {
		
        String replacement = null;
		
		replacement = "<a href=\"" + INTERNAL_PAGE_LINK_PREFIX + match.group(2);
		
		// This pattern has four groups, so the count test always holds. Group 4 is null when no
		// title was given.
		if(match.groupCount() > 3 && match.group(4) != null) {
			// has a title, so include
			replacement = replacement + "\" title=\"" + match.group(4).replace("\"", "&quot;");
		}
		
		replacement = replacement + "\">" + match.group(1) + "</a>";

		return replacement;
	}

	@Override
	public String getUrlFromLinkRegexMatch(Matcher match) {
		// The lazy URL group stops before an optional title, so in [Tip](page "Hint") this is
		// "page".
		return match.group(2);
	}

}
