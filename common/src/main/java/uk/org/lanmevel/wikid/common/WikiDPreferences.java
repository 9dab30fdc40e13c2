package uk.org.lanmevel.wikid.common;

import java.io.File;
import java.util.Hashtable;

public abstract class WikiDPreferences {
	
	// Preference key string constants
	public static final String PREF_WIKI_LOCATION = "wiki_location";
	public static final String PREF_MARKUP_TYPE = "markup_type";
	public static final String PREF_SPACE_CHARACTER = "space_character";
    public static final String PREF_AUTOSAVE = "auto_save";
    public static final String PREF_AUTOSAVE_DELAY = "auto_save_delay";
	public static final String PREF_WIKI_STYLE = "wiki_style";
	public static final String PREF_CSS_LOCATIONS = "css_locations";
	public static final String PREF_FIRST_LAUNCH_EVER = "first_launch_ever";
	
	// constants for space character
	public static final int SPACE_CHARACTER_20 = 1;
	public static final int SPACE_CHARACTER_HYPHEN = 2;
	public static final int SPACE_CHARACTER_UNDERSCORE = 3;
	public static final int SPACE_CHARACTER_SPACE = 4;
	public static final int SPACE_CHARACTER_PLUS = 5;

	// Default lookup tables
	private static Hashtable<String,Integer> defaultsInts;
	private static Hashtable<String,String> defaultsStrings;
	private static Hashtable<String,Boolean> defaultsBooleans;
	private static final FileNameLookupTable fileNameLookupTable;
	static {
		defaultsInts = new Hashtable<String,Integer>();
		defaultsStrings = new Hashtable<String,String>();
		defaultsBooleans = new Hashtable<String, Boolean>();
		fileNameLookupTable = new FileNameLookupTable();
		
		// fill the defaults (markup type 8 is bLADE)
		defaultsInts.put(PREF_SPACE_CHARACTER, SPACE_CHARACTER_20);
		defaultsInts.put(PREF_MARKUP_TYPE, MarkupParser.MARKUP_TYPE_BLADE);
		defaultsInts.put(PREF_AUTOSAVE_DELAY, 2);
		defaultsBooleans.put(PREF_AUTOSAVE, true);
		defaultsBooleans.put(PREF_FIRST_LAUNCH_EVER, true);
	}
	

	// the methods that applications need to implement
	public abstract int getInt(String name);
	public abstract String getString(String name);
	public abstract void putString(String name, String value);
	public abstract boolean getBoolean(String name);
	public abstract void putBoolean(String name, Boolean value);
	
	/**
	 * Method that should return the table of names that can be used to locate
	 * pages starting from a file name.
	 * @return
	 */
	public FileNameLookupTable getLookupTable() {
		return fileNameLookupTable;
	}
	
	
	public void scanDirectory(File dir) {
		fileNameLookupTable.scanDirectory(dir);
	}
	
	
	public boolean wikiLocationIsValid() {
		return isValidDir(this.getString(PREF_WIKI_LOCATION));
	}
	
	
	/**
	 * Indicate whether the given path is a valid directory.
	 * Must be non-null, and the directory must exist.
	 * 
	 * @param loc
	 * @return
	 */
	public static boolean isValidDir(String loc) {
		if(loc == null) {
			return false;
		}
		
		File wikiLocFile = new File(loc);
		return wikiLocFile.isDirectory();
	}
	
	
	/**
	 * Return the relevant default.
	 * 
	 * @param name
	 * @return
	 */
	public static int getDefaultInt(String name) {
		Integer result = defaultsInts.get(name);
		
		int resInt = -1;
		if(result != null) {
			resInt = result.intValue();
		}
		
		return resInt;
	}
	public static String getDefaultString(String name) {
		String result = defaultsStrings.get(name);
		
		if(result == null) {
			result = "";
		}
		
		return result;
	}
	public static boolean getDefaultBoolean(String name) {
		Boolean result = defaultsBooleans.get(name);
		
		boolean resBool = false;
		if(result != null) {
			resBool = result.booleanValue();
		}
		
		return resBool;
	}
	
	
	/**
	 * Get the actual space character string that should be used to imply a space,
	 * based on the provided ID.
	 * 
	 * @param spaceCharId
	 * @return
	 */
	private String getSpaceChar(int spaceCharId) {
		
		String spaceCharacter = "";
		
		if(spaceCharId == SPACE_CHARACTER_20) {
			spaceCharacter = "%20";
		}
		else if(spaceCharId == SPACE_CHARACTER_SPACE) {
			spaceCharacter = " ";
		}
		else if(spaceCharId == SPACE_CHARACTER_HYPHEN) {
			spaceCharacter = "-";
		}
		else if(spaceCharId == SPACE_CHARACTER_UNDERSCORE) {
			spaceCharacter = "_";
		}
		else if(spaceCharId == SPACE_CHARACTER_PLUS) {
			spaceCharacter = "+";
		}
		else {
			System.out.println("Unknown space character type, using '+'");
			spaceCharacter = "+";
		}
		
		return spaceCharacter;
	}
	
	/**
	 * Convenience method that looks up space character preference, and then uses getSpaceChar(int).
	 * @return
	 */
	public String getSpaceChar() {
		return getSpaceChar(this.getInt(PREF_SPACE_CHARACTER));
	}
	
	/**
	 * Convenience method that looks up space character preference, and then uses getSpaceCharHumanReadable(int).
	 * Has knowledge of spaces and special cases.
	 * @return
	 */
	public String getSpaceCharHumanReadable() {
		return getSpaceCharHumanReadable(this.getInt(PREF_SPACE_CHARACTER));
	}
	
	/**
	 * Get the human readable string that describes the space character that should be used to imply a space,
	 * based on the provided ID. Has knowledge of spaces and special cases.
	 * 
	 * @param spaceCharId
	 * @return
	 */
	public String getSpaceCharHumanReadable(int spaceCharId) {

		String result = getSpaceChar(spaceCharId);
    
    	// some special cases
    	if(result.compareTo(" ") == 0) {
    		result = "[space]";
    	}
    	else if(result.compareTo("_") == 0) {
    		result = "_ (underscore)";
    	}
    	else if(result.compareTo("-") == 0) {
    		result = "- (hyphen)";
    	}
    	
        return result;
    }
	
	/**
	 * Get the human readable string that describes the markup type.
	 * @param markupTypeId
	 * @return
	 */
	public String getMarkupTypeHumanReadable(int markupTypeId) {
		String markupType = null;
		
		if(markupTypeId == MarkupParser.MARKUP_TYPE_CREOLE) {
			markupType = "Creole";
		}
		else if(markupTypeId == MarkupParser.MARKUP_TYPE_GOOGLEWIKI) {
			markupType = "Google Wiki";
		}
		else if(markupTypeId == MarkupParser.MARKUP_TYPE_JSPWIKI) {
			markupType = "JSPWiki";
		}
		else if(markupTypeId == MarkupParser.MARKUP_TYPE_MARKDOWN) {
			markupType = "Markdown";
		}
		else if(markupTypeId == MarkupParser.MARKUP_TYPE_MEDIAWIKI) {
			markupType = "MediaWiki";
		}
		else if(markupTypeId == MarkupParser.MARKUP_TYPE_XWIKI) {
			markupType = "XWiki";
		}
		else if(markupTypeId == MarkupParser.MARKUP_TYPE_BLADE) {
            markupType = "bLADE";
		}
		else {
            System.out.println("Unknown wiki markup type, using 'bLADE'");
			markupType = "bLADE";
		}
		
		return markupType;
	}
    
    /**
     * Provide a string describing where css files should be stored.
     * @return
     */
    public abstract String getCssStoragePath();
}
