package uk.org.lanmevel.wikid.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Manages which css styles are available.
 */
public class StyleManager {

	private WikiDPreferences prefs;
	private static String cachedStyle = null;
	private static String cachedStyleName = null;
	
	/** Lazy map from style name to style location, created on demand. */
	private HashMap<String,String> styleLookupMap = null;
	
	
	public StyleManager(WikiDPreferences prefs) {
		this.prefs = prefs;
	}
	
	
	/**
	 * Indicate whether the specified style name exists.
	 * 
	 * @param styleName
	 * @return True if exists.
	 */
	public boolean styleExists(String styleName) {
		
		if(styleLookupMap == null) {
			fillLookupMap();
		}
		
		return styleLookupMap.containsKey(styleName);
	}
	
	
	/**
	 * Returns a list of all the style names, with None inserted at the start
	 * and the rest sorted in alphabetical order.
	 * @return
	 */
	public String[] getStyleNames() {
		
		if(styleLookupMap == null) {
			fillLookupMap();
		}
		
		String[] styleNames = styleLookupMap.keySet().toArray(new String[0]);

		// sort them
		Arrays.sort(styleNames);

		// add None option
		String[] styleNamesInclNone = new String[styleNames.length+1];
		styleNamesInclNone[0] = "None";
		System.arraycopy(styleNames, 0, styleNamesInclNone, 1, styleNames.length);
		
		return styleNamesInclNone;
	}
	
	
	/**
	 * Create a map of style names against stored paths, using read-in preference values.
	 */
	private void fillLookupMap() {
		
		String cssLocations = prefs.getString("css_locations");
		
		if(cssLocations != null) {
			// Split up the string
			String[] splitLocations = cssLocations.split("\uFFFD");
			styleLookupMap = new HashMap<String,String>(splitLocations.length);
			
			for(String splitLocation: splitLocations) {
				String[] styleKeyAndValue = splitLocation.split("\\^");
				if(styleKeyAndValue.length == 2) {
					styleLookupMap.put(styleKeyAndValue[0], styleKeyAndValue[1]);
				}
			}
		}
		else {
			// can't imagine this will be used much!
			styleLookupMap = new HashMap<String,String>(1);
		}
		
	}
	
	
	/**
	 * Copy the indicated css file to the preferred location, and update preferences. 
	 * 
	 * @param sourcePath
	 * @param styleName
	 * @return True if saving was successful
	 */
	public boolean saveNewCssFile(String sourcePath, String styleName) {
	    return saveNewCssFile(sourcePath, styleName, false);
	}
	
	
	/**
	 * Copy the indicated css file to the preferred location, and update preferences.
	 * If the source file doesn't exist then does nothing. 
	 * 
	 * @param sourcePath
	 * @param styleName
	 * @param applyAndroidWorkaround If true, re-saves the css with the Android workaround applied.
	 * @return True if saving was successful
	 */
	public boolean saveNewCssFile(String sourcePath, String styleName,
	        boolean applyAndroidWorkaround) {
		
		// create input and output streams
		File inputFile = new File(sourcePath);
		
		try {
            InputStream inputStream = new FileInputStream(inputFile);
            return saveNewCssFile(inputStream, styleName, applyAndroidWorkaround);

	    } catch (FileNotFoundException e) {
		    // no source file
	        return false;
        }
	}
	/**
	 * Copy the css from the given stream to the preferred location, and update preferences. 
	 * 
	 * @param cssSource
	 * @param styleName
	 * @param applyAndroidWorkaround If true, re-saves the css with the Android workaround applied.
	 * @return True if saving was successful
	 */
    private boolean saveNewCssFile(InputStream cssSource, String styleName,
        boolean applyAndroidWorkaround) {
        
        boolean result = true;
                
        // where to put the new css file?
        File storageDir = new File(this.prefs.getCssStoragePath());
        File outputFile = new File(storageDir, styleName + ".css");
        
        OutputStream outputStream = null;
        
        try {
        
            if(!isInsideDirectory(storageDir, outputFile)) {
                throw new IOException("Style name does not resolve to a file in the css storage folder");
            }
        
            // create the output stream
            outputStream = new FileOutputStream(outputFile);

            byte[] buff = new byte[256];

            // copy the file in
            int len = 0;
            while((len = cssSource.read(buff)) > 0) {
                    outputStream.write(buff, 0, len);
            }

        } catch (IOException e) {
            result = false;

        } finally {
            try {
                if(cssSource != null) {
                    cssSource.close();
                }
                if(outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {}
        }

        if(result) {
            
            // If lookup map is not created, create it
            if(this.styleLookupMap == null) {
                fillLookupMap();
            }
            
            // store it in the lookup map
            this.styleLookupMap.put(styleName, outputFile.getPath());
            
            // Put preference
            this.prefs.putString("css_locations", this.createPreferencesString());
            
            // Clear up the cache
            clearCache();
            
            if(applyAndroidWorkaround) {
                // Apply workaround as required
                applyAndroidWorkaround(styleName);
            }
        }
        
        return result;
    }
	
	
    /**
     * Indicate whether the given file lies within the given directory.
     * @param dir Directory, resolved the same way as when used as a parent
     * @param file File to check
     * @return True if the file is inside the directory
     * @throws IOException If the paths cannot be resolved
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = new File(dir, ".").getCanonicalPath();
        if(!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
	
	
	/**
	 * Delete a css style from disk and the list, as well as deselect
	 * it if it currently selected.
	 * @param styleName
	 */
	public void deleteStyle(String styleName) {
		
		// If lookup map is not created, create it
		if(this.styleLookupMap == null) {
			fillLookupMap();
		}
		
		if(this.styleLookupMap.containsKey(styleName)) {
			// delete file, update lookup map and preference string
			File toDelete = new File(this.styleLookupMap.get(styleName));
			toDelete.delete();
			
			this.styleLookupMap.remove(styleName);
			
			// save the update
			this.prefs.putString("css_locations", this.createPreferencesString());
			
			// check if the deleted style was the currently selected one, and if so deselect it
			if(this.prefs.getString("wiki_style").compareTo(styleName) == 0) {
				this.prefs.putString("wiki_style", "");
				clearCache();
			}
		}
	}
	
	
	/**
	 * Clear the cached style and name. Should be called if anything changes relating to
	 * the style.
	 */
	private void clearCache() {
		cachedStyle = null;
		cachedStyleName = null;
	}
	
	
	/**
	 * Create a preferences string, consisting of key^value units separated by
	 * the special character, using the current lookup map.
	 * @return
	 */
	private String createPreferencesString() {
		
		String preferenceString = "";
		
		for(String styleName: this.styleLookupMap.keySet()) {			
			if(preferenceString.length() > 0) {
				preferenceString = preferenceString + "\uFFFD";
			}
			
			preferenceString = preferenceString + styleName + "^" + this.styleLookupMap.get(styleName);
		}
		
		return preferenceString;
	}
	
	
    /**
     * Re-save specified styleName css file so that it can be used without problem on some
     * Android versions. 
     * @param styleName Name of style to correct
     */
    private void applyAndroidWorkaround(String styleName) {
        // Some characters in the css cause problems when it is loaded on Android,
        // so they are replaced with escape codes and the file is saved again.
        
        // Read in the css file
        String cssContent = this.getCss(styleName);
        
        // fix character codes
        cssContent = cssContent.replace("%", "%25");
        cssContent = cssContent.replace("\\", "%27");
        cssContent = cssContent.replace("?", "%3f");
        cssContent = cssContent.replace("#", "%23");

        // save the css file
        try (FileWriter fileWriter = new FileWriter(this.styleLookupMap.get(styleName))) {
            fileWriter.write(cssContent);

            // Set the cached version to the string we have
            cachedStyle = cssContent;
        } catch (IOException e) {
            // Just carry on
            e.printStackTrace();
        }
    }
	
	
	/**
	 * Return the css for the given style.
	 * If the provided style is "None" or empty then empty string is returned.
	 * 
	 * @param styleName Name of style, or empty string
	 * @return The css content of the style
	 */
	public String getCss(String styleName) {
		
		if(cachedStyleName != null && cachedStyleName.compareTo(styleName) == 0) {
			return cachedStyle;
		}
		else {
			// Check for none and empty string
			if(styleName.compareTo("None") == 0 || styleName.compareTo("") == 0) {
				cachedStyleName = styleName;
				cachedStyle = "";
				return "";
			}
			
			// If lookup map is not created, create it
			if(this.styleLookupMap == null) {
				fillLookupMap();
			}
			
			// define output
			StringBuffer pageSource = new StringBuffer();

			// attempt to open file
			BufferedReader reader = null;
			
			try {
				// Lookup the path name of the style
				String stylePath = this.styleLookupMap.get(styleName);
				
				if(stylePath != null) {
					// open file
					File file = new File(stylePath);
		            reader = new BufferedReader(new FileReader(file));
		    
		            // read from file, storing into string
		            String text = null;
		    
		            while ((text = reader.readLine()) != null) {
		                    pageSource.append(text).append(System.getProperty("line.separator"));
		            }
				}

			} catch (IOException e) {
				// Do nothing, just keep what was read so far
				
			} finally {
				try {
					if(reader != null) {
						reader.close();						
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			cachedStyle = pageSource.toString();
			cachedStyleName = styleName;
			return cachedStyle;
		}
	}
	
	
	/**
	 * Copy over the bundled css files.
	 */
	public void installEmbeddedCss(boolean applyAndroidWorkaround) {
		
		// Install the 3 bundled css files
		saveNewCssFile(EmbeddedResourceHelper.class.getResourceAsStream("/bundled_css/bundled_1.css"),
                        "Style 1",
                        applyAndroidWorkaround);
		saveNewCssFile(EmbeddedResourceHelper.class.getResourceAsStream("/bundled_css/bundled_2.css"),
                        "Style 2",
                        applyAndroidWorkaround);
		saveNewCssFile(EmbeddedResourceHelper.class.getResourceAsStream("/bundled_css/bundled_3.css"),
                        "Style 3",
                        applyAndroidWorkaround);
		
		// Set the default style to be Style 1
	    this.prefs.putString("wiki_style", "Style 1");
	}
}
