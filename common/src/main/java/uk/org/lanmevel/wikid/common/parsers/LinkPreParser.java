package uk.org.lanmevel.wikid.common.parsers;

import java.util.regex.Matcher;

import uk.org.lanmevel.wikid.common.WikiDPreferences;

/**
 * Abstract class that guides how a class should provide information about links inside a wiki page.
 * This sort of link is of the form [[some page]] or [[some page|with a link text]] in MediaWiki, for
 * example. 
 * Implementations should build on this to provide specific details of the wiki markup that this
 * concept translates to.
 */
public abstract class LinkPreParser {
	
	/** Prefix used for links to other pages. */
	public static final String INTERNAL_PAGE_LINK_PREFIX = "http://pages.example/wikidpage.htm?id=";

	/**
	 * Get the regex that should be used to find all matches.
	 * @return Regex that will capture all links of relevance
	 */
	public abstract String getLinkRegex();
	
	
	/**
	 * Use this to allow some links to be filtered out. Will pass the regular matched link
	 * and returns whether it should be replaced.
	 * Default implementation leaves out all links that look external.
	 * @param link Link found without any modification
	 * @return True if match should be replaced, false if not.
	 */
	public boolean checkIfThisMatchShouldBeReplaced(String link) {
		String lowerCaseLink = link.toLowerCase();
		return (!lowerCaseLink.startsWith("http://")) &&
				(!lowerCaseLink.startsWith("https://")) &&
				(!lowerCaseLink.startsWith("ftp://")) &&
				(!lowerCaseLink.startsWith("file://"));
	}

	/**
	 * Take the match result and use this to calculate the URL in the match.
	 * @param match
	 * @return
	 */
	public abstract String getUrlFromLinkRegexMatch(Matcher match);
	
	/**
	 * Take the match and compute a suitable replacement string.
	 * @param match
	 * @param innerPageDepth Depth that any inner pages should be processed to using inner-page formatting
	 * @param prefs
	 * @return
	 */
	public abstract String computeReplacementString(Matcher match, int innerPageDepth,
		WikiDPreferences prefs);
}
