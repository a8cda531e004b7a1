package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.LocationSharer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

// User data is associated with the Account user data dictionary

/**
 * Represents a user account
 * <p>Use {@link #getInstance()} to retrieve current user, which might result in 
 * a {@code null} reference if no account is stored.
 */
public class UserAccount {
	private static UserAccount current;

	private String accountName = "";
	private String password = "";
	private int version;
	private String authToken = "";
	private String email = "";
	private String firstName = "";
	private String lastName = "";
	private long created;
	private boolean validated;
	
	private static int readIntUserData(AccountManager accountManager, Account account, String name, int defaultValue) {
		try {
			return Integer.parseInt(accountManager.getUserData(account, name));
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}
	
	private static long readLongUserData(AccountManager accountManager, Account account, String name, long defaultValue) {
		try {
			return Long.parseLong(accountManager.getUserData(account, name));
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Returns the current user account, which might also be {@code null} if no account is stored.
	 * @return Current user account, or {@code null} if no user is available
	 */
	public static UserAccount getInstance() {
		if (current == null) {
			current = loadFromAccountManager();
		}
		return current;
	}
	
	/**
	 * Returns a {@link Bundle} instance containing the user values
	 * @param userAccount User account which values are parsed to the bundle instance
	 * @return A {@link Bundle} instance containing the user credentials and optional profile values
	 */
	public static Bundle toBundle(UserAccount userAccount) {
		Bundle userData = new Bundle();
		userData.putString(AccountManager.KEY_ACCOUNT_TYPE, "sollerix.account");
		userData.putString("KEY_ACCOUNT_VERSION", Integer.toString(userAccount.version));
		userData.putString(AccountManager.KEY_AUTHTOKEN, userAccount.authToken);
		userData.putString("USER_ACOUNT_TOKEN", userAccount.authToken);
		userData.putString(AccountManager.KEY_ACCOUNT_NAME, userAccount.getAccountName());
		userData.putString(AccountManager.KEY_PASSWORD, userAccount.password);
		userData.putString("USER_MAIL", userAccount.email);
		userData.putString("USER_ACOUNT_NAME_FIRST", userAccount.getFirstName());
		userData.putString("USER_ACOUNT_NAME_LAST", userAccount.getLastName());
		userData.putString("USER_CREATED", Long.toString(userAccount.created));
		userData.putString("USER_VALIDATED", userAccount.validated ? "1" : "0");
		return userData;
	}
	
	/**
	 * Clears the current user account cache, which might be set previously by calling
	 * {@link #getInstance()}
	 */
	public static void clearCurrent() {
		current = null;
		LocationSharer.load();
	}
	
	private static UserAccount loadFromAccountManager() {
		UserAccount res = null;
		Context context = AppBase.getAppContext();
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("sollerix.account");
		if (0 < accounts.length) {
			Account account = accounts[0];
			res = new UserAccount();
			res.setAccountName(account.name);
			res.setPassword(accountManager.getUserData(account, AccountManager.KEY_PASSWORD));
			res.setVersion(readIntUserData(accountManager, account, "KEY_ACCOUNT_VERSION", 0));
			res.setAuthToken(accountManager.getUserData(account, "USER_ACOUNT_TOKEN"));
			res.setEmail(accountManager.getUserData(account, "USER_MAIL"));
			res.setFirstName(accountManager.getUserData(account, "USER_ACOUNT_NAME_FIRST"));
			res.setLastName(accountManager.getUserData(account, "USER_ACOUNT_NAME_LAST"));
			res.setCreated(readLongUserData(accountManager, account, "USER_CREATED", 0));
			res.setValidated(accountManager.getUserData(account, "USER_VALIDATED").equals("1")); 
		}
		return res;
	}
	
	/**
	 * Sets the version of the {@link UserAccount} instance.
	 * @param value The version value
	 */
	public void setVersion(int value) {
		version = value;
	}
	
	/**
	 * Sets the account creation date.
	 * @param value The timestamp representing the account creation date
	 */
	public void setCreated(long value) {
		created = value;
	}
	
	/**
	 * Sets the account validation flag
	 * @param value If set to {@code true} the account is validated
	 */
	public void setValidated(boolean value) {
		validated = value;
	}
	
	/**
	 * Sets the account name of the {@link UserAccount} instance.
	 * @param value The account name
	 */
	public void setAccountName(String value) {
		if (value == null) {
			value = "";
		}
		accountName = value.trim();
	}

	/**
	 * Sets the authToken value of the {@link UserAccount} instance.
	 * @param value The authToken value
	 */
	public void setAuthToken(String value) {
		authToken = value;
	}

	/**
	 * Sets the password for the {@link UserAccount} instance.
	 * @param value The password
	 */
	public void setPassword(String value) {
		if (value == null) {
			value = "";
		}
		password = value.trim();
	}

	/**
	 * Gets the account name for the {@link UserAccount} instance.<br />
	 * If the account name is not explicitly set, the email value is used.
	 * @return The account name
	 */
	public String getAccountName() {
		if (accountName.length() == 0) {
			accountName = email;
		}
		return accountName;
	}

	/**
	 * Gets the password for the {@link UserAccount} instance.
	 * @return The password
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Sets the account email for the {@link UserAccount} instance.
	 * @param value The email
	 */
	public void setEmail(String value) {
		email = value;
	}

	/**
	 * Gets the account email for the {@link UserAccount} instance.
	 * @return The email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Sets the account first name for the {@link UserAccount} instance.
	 * @param value The first name
	 */
	public void setFirstName(String value) {
		firstName = value;
	}

	/**
	 * Gets the account first name for the {@link UserAccount} instance.
	 * @return The first name
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Sets the account last name for the {@link UserAccount} instance.
	 * @param value The last name
	 */
	public void setLastName(String value) {
		lastName = value;
	}

	/**
	 * Gets the account last name for the {@link UserAccount} instance.
	 * @return The last name
	 */
	public String getLastName() {
		return lastName;
	}
}
