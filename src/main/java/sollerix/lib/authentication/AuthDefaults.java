package sollerix.lib.authentication;

import sollerix.lib.R;

/**
 * These defaults are used by the authentication classes.
 */
public class AuthDefaults {

	/**
	 * Resource id containing a human readable app name.
	 */
	public static final int appNameResId = R.string.sollerix;

	/**
	 * Default {@link AccountSource} implementation.
	 */
	public static final AccountSource defaultAccountSource = new DefaultAccountSource();
	
}
