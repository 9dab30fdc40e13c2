package uk.org.lanmevel.wikid.common.parsers;

import java.util.regex.Matcher;

import uk.org.lanmevel.wikid.common.WikiDPreferences;

/**
 * Creole links are normally surrounded by [[ ]] - unless they have been escaped.
 * To escape them, a wiki marker of ~ precedes the [[. Thus "~[[Ignored link]]" is not
 * treated as a link, and neither is "~[[Ignored link|With description]]".
 * This object pre-parses such links to allow access.
 */
public class CreolePreParser extends LinkPreParser {

	/**
	 * Get the regex that should be used to find all matches.
	 * @return
	 */
	@Override
	public String getLinkRegex() {
		// Matches double-bracketed links not preceded by ~, with an optional |description
		return "(?<!~)\\[\\[(.+?)(\\|(.+?))?\\]\\]";
	}

	/**
	 * Take the match result and use this to calculate the URL in the match.
	 * @param match
	 * @return
	 */
	@Override
	public String getUrlFromLinkRegexMatch(Matcher match) {
		// The lazy group stops at the first | or ]], so for "[[Home|Start]]" this gives "Home".
		return match.group(1);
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
		
		// The page name is passed on as it is, without escaping.
		String linkName = match.group(1);
        if(match.group(3) != null) {
            	linkName = match.group(3);
		}
        
		// The page name always comes from group 1, even when a description replaces the link text.
		// For example, "[[Home|Start]]" becomes "[[" + prefix + "Home|Start]]".
		return "[[" + INTERNAL_PAGE_LINK_PREFIX + match.group(1) + "|" + 
			linkName + "]]";
	}

}
