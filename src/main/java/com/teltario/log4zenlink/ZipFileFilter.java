/*
 * File filter that accepts files whose name starts with a given prefix and ends in "zip";
 * ZenLogger uses it to find rotated archives.
 */
package com.teltario.log4zenlink;

import java.io.File;
import java.io.FileFilter;

public class ZipFileFilter implements FileFilter {

	private final String[] okFileExtensions =  new String[] { "zip" };
	
	private String fileNamePrefix;
	
	public ZipFileFilter(String mainName){
		fileNamePrefix = mainName; 
	}
	
	public boolean accept(File file)
	{
	    for (String extension : okFileExtensions)
	    {
	        // Extension matching ignores case while the prefix match does not.
	        if (file.getName().toLowerCase().endsWith(extension) && file.getName().startsWith(fileNamePrefix))
	        {
	            return true;
	        }
	    }
	    return false;
	}

}
