/*
 * File filter that accepts files whose name starts with a given prefix and ends in "txt";
 * ZenLogger uses it to find text log files.
 */
package com.teltario.log4zenlink;

import java.io.File;
import java.io.FileFilter;

public class LogFileFilter implements FileFilter{

	private final String[] okFileExtensions =  new String[] { "txt" };
	private String fileNamePrefix;
	
	public LogFileFilter(String mainName){
		fileNamePrefix = mainName; 
	}
	
    public boolean accept(File file)
    {
        for (String extension : okFileExtensions)
        {
            // The extension test ignores case but the prefix test does not, so with prefix "app"
            // the name "app_1.TXT" passes and "App_1.txt" fails.
            if (file.getName().toLowerCase().endsWith(extension) && file.getName().startsWith(fileNamePrefix))
            {
                return true;
            }
        }
        return false;
    }

}
