/*
 * Accepts directories and non-hidden files whose lowercased name ends with one of the given
 * extensions. When a non-empty prefix list is given, the file name must also start with one of
 * those prefixes.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileFilter;

/**
 * Filtr plikow wg rozszerzen (bez rozrozniania wielkosci liter) i opcjonalnie prefiksow nazw.
 * Katalogi sa akceptowane, pliki ukryte nie.
 */

public class ImageFileFilter implements FileFilter {
	
	/**
	 * Lower case, because names are lowercased before comparison.
	 */
	public static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg"};
	
	private final String[] extensions;
	private String[] prefixes;		// do filtrowania dodatkowo po prefiksie
	
	public ImageFileFilter(String[] extensions, String[] prefixes) {
		
		this.extensions = extensions;
		this.prefixes = prefixes;
	}
	
	@SuppressLint("DefaultLocale")
	private boolean matchesFilter(File file) {
		
		// Both extensions and prefixes must be lower case. For example, with {".png"} and
		// {"logo"}, "Logo_1.PNG" becomes "logo_1.png" and is accepted, while "icon.png" is
		// rejected.
		if (prefixes != null && prefixes.length > 0)
		{
			for(String ext : extensions)
			{
				if(file.getName().toLowerCase().endsWith(ext))
				{
					for(String pref : prefixes)
						if(file.getName().toLowerCase().startsWith(pref))
							return true;
				}
			}
		} 
		else
		{
			for(String ext : extensions)
			{
				if(file.getName().toLowerCase().endsWith(ext))
					return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean accept(File file) {
		
		// Hidden status is checked before directory status, so hidden directories are excluded
		// too.
		if(file.isHidden())
			return false;
		else if(file.isDirectory())
			return true;
		else if(file.isFile()&&matchesFilter(file))
			return true;
		else
			return false;
	}
}
