/*
 * Builds an HTML markup reference page and reads classpath resources as UTF-8 text.
 * getMarkupReference puts the CSS for the configured wiki style in the head, then chooses a
 * reference file by markup type and appends its text, loaded through readResource; an unknown type
 * gets a short error body instead.
 */
package uk.org.lanmevel.wikid.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EmbeddedResourceHelper
{
	private static final String MARKUP_REFERENCE_ROOT = "/markup_reference";

	public static String getMarkupReference(WikiDPreferences prefs)
	{
		// Get the required css data from the style manager
		StyleManager styleManager = new StyleManager(prefs);
		String cssContent = styleManager.getCss(prefs.getString("wiki_style"));

		StringBuilder markupReference = new StringBuilder("<html><head><style type=\"text/css\">");
		markupReference.append(cssContent);
		markupReference.append("</style>");

		// Set meta tag to ensure file is read as utf-8
		markupReference.append("<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\" /></head>");

		int markupType = prefs.getInt("markup_type");
		String referenceFile = null;
		// Only MediaWiki and Blade have reference files; for any other type referenceFile stays
		// null and no resource is read.
		switch(markupType)
		{
		case MarkupParser.MARKUP_TYPE_MEDIAWIKI:
			referenceFile = "markup_reference_mediawiki.txt";
			break;

		case MarkupParser.MARKUP_TYPE_BLADE:
			referenceFile = "markup_reference_blade.txt";
			break;

		default:
			markupReference.append("<body>Unknown markup type</body></html>");
			break;
		}

		if(referenceFile != null)
		{
			// The path is absolute on the classpath, for example
			// /markup_reference/markup_reference_blade.txt.
			String refString = EmbeddedResourceHelper.readResource(MARKUP_REFERENCE_ROOT + "/" + referenceFile);
			markupReference.append(refString);
		}

		return markupReference.toString();
	}

	/**
	 * Each line gets the system line separator appended; on a read error the stack trace is
	 * printed and the text read so far is returned.
	 */
	public static String readResource(String resourcePath)
	{

		StringBuffer fileContents = new StringBuffer();
		BufferedReader reader = null;

		try
		{
			// Must set the encoding to utf-8 so this doesn't break when files
			// are read from zip files.
			InputStreamReader inputStream = new InputStreamReader(EmbeddedResourceHelper.class
					.getResourceAsStream(resourcePath), "UTF-8");

			reader = new BufferedReader(inputStream);
			String text;
			while((text = reader.readLine()) != null)
			{
				fileContents.append(text).append(System.getProperty("line.separator"));
			}
		}
		catch(FileNotFoundException e)
		{
			fileContents.append("File not found: " + resourcePath);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The reader is still null when opening failed, so only an opened reader is
				// closed.
				if(reader != null)
					reader.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return fileContents.toString();
	}

	public static InputStream getInputStreamForJarResource(String resourcePath)
	{
		// Returns null when no resource exists at the path; the caller must close the stream.
		return EmbeddedResourceHelper.class.getResourceAsStream(resourcePath);
	}
}
