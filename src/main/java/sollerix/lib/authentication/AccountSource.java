package sollerix.lib.authentication;

/**
 * Where the authentication classes take the user account from (see {@link AuthDefaults}).
 */
public interface AccountSource {
}
