/*
 * Lazily loads the subclass-named ResourceBundle for the JVM default locale and reloads it when
 * that locale's language changes; any load failure is swallowed and leaves the previous bundle in
 * place. currentLocale is static, so every subclass shares it.
 */
package app.locale;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

abstract public class LocalizedText {
	
	static protected Locale currentLocale;
	
	protected ResourceBundle bundle = null;
	
	private Locale bundleLocale = null;
	
	protected ResourceBundle getBundle() {
		Locale curLoc = Locale.getDefault();
		if(bundle == null || !curLoc.getLanguage().equalsIgnoreCase(bundleLocale.getLanguage())){
			currentLocale = curLoc;
			bundleLocale = curLoc;
			try {
				bundle = ResourceBundle.getBundle(getBundleName(), currentLocale);
			} catch (Throwable e) {
			}
		}
		return bundle;
	}
	
	/**
	 * Reads the bundle field without calling getBundle, so until getBundle has loaded a bundle
	 * every key comes back as "!key!", the same marker as a missing key.
	 */
	public String getText(String key){
		try{
			return bundle!=null?bundle.getString(key):"!" + key + "!" ; 
		}catch(MissingResourceException e){
			return "!" + key + "!";
		}
	}
	
	public abstract String getBundleName();
	
}
