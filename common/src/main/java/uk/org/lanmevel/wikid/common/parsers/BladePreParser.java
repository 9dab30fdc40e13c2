package uk.org.lanmevel.wikid.common.parsers;

import java.util.regex.Matcher;

import uk.org.lanmevel.wikid.common.Page;
import uk.org.lanmevel.wikid.common.WikiDPreferences;

/**
 * bLADE links are of the form [page name], [[page name][link text]], or
 * [^page name] for an inner page.
 * This object pre-parses such links to allow access.
 */
public class BladePreParser extends LinkPreParser {

	/**
	 * Get the regex that should be used to find all matches.
	 * @return
	 */
	@Override
	public String getLinkRegex() {
		// Matches:
		// 1: single-bracketed link, page name in group 2
		// 3: double-bracketed link with link text, page name in group 4, text in group 5
		// 6: inner page link, page name in group 7
		return "(\\[([^\\[\\|\\{\\<\\$\\^]{1}[^\\]]*)\\])|(\\[\\[([^\\[\\]]+)\\]\\[([^\\[\\]]+)\\]\\])|(\\[\\^(.+?)\\])";
	}

	/**
	 * Take the match result and use this to calculate the URL in the match.
	 * @param match
	 * @return
	 */
	@Override
	public String getUrlFromLinkRegexMatch(Matcher match) {
		// Exactly one of the three alternatives matches, so exactly one of groups 2, 4 and 7 is
		// set. A single-bracket link cannot start with [ or ^, so "[[" and "[^" text falls to the
		// later alternatives.
		if(match.group(2) != null) {
			return match.group(2);
		}
		else if(match.group(4) != null) {
			return match.group(4);
		}
		else {
			// assume group 7 (though may be null, but then this isn't matchable)
			return match.group(7);
		}
	}
	
	/**
	 * Take the match and compute a suitable replacement string.
	 * @param match
	 * @param innerPageDepth Depth that any inner pages should be processed to using inner-page formatting
	 * @param prefs
	 * @return
	 */
	@Override
	public String computeReplacementString(Matcher match, int innerPageDepth, WikiDPreferences prefs) {
		
		// Initialise variables
        String linkText = null;
        String pageName = null;
        String formattedHtml;
			
		if(match.group(2) != null) {
			pageName = match.group(2);
			linkText = match.group(2);
		}
		else if(match.group(3) != null) {
			pageName = match.group(4);
			linkText = match.group(5);
		}
		else if(match.group(6) != null) {
			// inner page link, replace with some content
	        Page innerPage;
            innerPage = new Page(match.group(7), prefs);
            formattedHtml = innerPage.getHtmlAsInnerPage(innerPageDepth);
            return "[<" + formattedHtml + ">]";
		}
        
		// Single-bracket links use the page name as their link text. The output begins "[<", and
		// the single-bracket pattern does not allow < as a first character, so a later scan with
		// the same pattern does not take the result for a link.
		return "[<<a href=\"" + INTERNAL_PAGE_LINK_PREFIX + pageName + "\">" + 
			linkText + "</a>>]";
	}

}
