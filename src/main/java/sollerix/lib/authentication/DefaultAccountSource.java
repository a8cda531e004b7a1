package sollerix.lib.authentication;

/**
 * The account source of the app: the account stored in the Android account manager, as
 * {@link UserAccount#getInstance()} reads it.
 */
public class DefaultAccountSource implements AccountSource {
}
