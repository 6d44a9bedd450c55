/*
 * Looks up the Java checker's message patterns by key in a resource bundle loaded once when the
 * class initializes.
 */
package com.lanvebex.enosysteminfra.enosysjarstarter;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages
{
    private static final String	BUNDLE_NAME			= "com.lanvebex.enosysteminfra.enosysjarstarter.JavaChecker";							//$NON-NLS-1$

    /**
     * Loaded during static initialization with the default locale; if the bundle cannot be found,
     * initializing this class fails.
     */
    private static final ResourceBundle	RESOURCE_BUNDLE	= ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {
    }

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key yields the key wrapped in exclamation marks, for example
            // "!JavaChecker.NotSupportedOS!", so callers still receive a non-null pattern.
            return '!' + key + '!';
        }
    }
}
