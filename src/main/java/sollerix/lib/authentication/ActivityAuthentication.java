/*
 * Lets the user log in or register with a web service, then stores the resulting credentials as an
 * Android account of type sollerix.account. onCreate shows only a static no-account screen unless
 * launched with args_from_settings, in which case it wires a form that switches between member and
 * register modes. Each submit validates the fields, builds a RequestMessage and posts it; the
 * response handler parses the JSON and, on an ok reply, hands the account to storeAccount.
 * storeAccount removes a matching stored account first, and saveAndFinish adds the new one,
 * registers the device, reloads location sharing and finishes with RESULT_OK.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.db.base.RequestMessage;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.tracking.LocationSharer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public class ActivityAuthentication extends BaseActivity {
	/**
	 * The account current at start-up, or null; storeAccount looks up the stored account to
	 * replace by its name.
	 */
	private UserAccount account;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText emailField;
	private EditText passwordField;
	private EditText passwordVerifyField;
	private boolean registerMode;
	
	
	/**
	 * Sends the email and password with the login action; on an ok reply the server's decoded
	 * first and last names are copied into the account before it is stored.
	 */
	private void sendLogin(final UserAccount userAccount) {
		RequestMessage requestMessage = new RequestMessage(userAccount.getEmail(), "login");
		requestMessage.put("password", userAccount.getPassword());
		WebClient webClient = new WebClient();
		webClient.setResponseListener(new WebClient.ResponseListener() {
			@Override
			public void onResponse(WebResponse response) {
				try {
					// Non-OK status codes, and response values other than ok or error, end without
					// any message.
					if (response.getStatusCode() == WebResponse.StatusCodeType.OK) {
						JSONObject data = new JSONObject(response.getContent());
						if (data != null) {
							String rsp = data.getString("response");
							if (rsp.equals("ok")) {
								// Read the names from the data object
								data = data.getJSONObject("data");
								userAccount.setLastName(WebClient.decode(data.getString("lastName")));
								userAccount.setFirstName(WebClient.decode(data.getString("firstName")));
								storeAccount(userAccount);
							}
							else if (rsp.equals("error")) {
								String msg = data.getString("message");
								if (msg.length() > 0) {
									showMessage(msg);
								}
							}
						}
					}
				}
				catch (Exception ex) {
					// Error parsing server response
					ex.printStackTrace();
					// A missing key or malformed JSON lands here, so every parsing failure shows
					// this same message.
					showMessage("Unable to read the server response.");
				}
			}
		});
		webClient.post("https://203.0.113.10/wms/mobileApps/trackUser.php", requestMessage);
	}
	
	/**
	 * Register mode shows the two new-user frames and hides the edit frame; member mode does the
	 * reverse.
	 */
	private void setRegisterMode(boolean yes) {
		registerMode = yes;
		if (registerMode) {
			super.findViewById(R.id.frameNew1).setVisibility(View.VISIBLE);
			super.findViewById(R.id.frameNew2).setVisibility(View.VISIBLE);
			super.findViewById(R.id.frameEdit).setVisibility(View.GONE);
		}
		else {
			super.findViewById(R.id.frameNew1).setVisibility(View.GONE);
			super.findViewById(R.id.frameNew2).setVisibility(View.GONE);
			super.findViewById(R.id.frameEdit).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Text is trimmed first, so a field of only spaces fails; the failing field shows its message
	 * and takes focus.
	 */
	private boolean validateField(EditText field, int errorMsgResId) {
		String fieldText = field.getText().toString().trim();
		if (fieldText.length() == 0) {
			super.showMessageRes(errorMsgResId);
			field.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * Like sendLogin, but also sends both names and stores the account exactly as entered on an ok
	 * reply.
	 */
	private void sendRegister(final UserAccount userAccount) {
		RequestMessage requestMessage = new RequestMessage(userAccount.getEmail(), "register");
		requestMessage.put("password", userAccount.getPassword());
		requestMessage.put("firstName", userAccount.getFirstName());
		requestMessage.put("lastName", userAccount.getLastName());
		WebClient webClient = new WebClient();
		webClient.setResponseListener(new WebClient.ResponseListener() {
			@Override
			public void onResponse(WebResponse response) {
				try {
					if (response.getStatusCode() == WebResponse.StatusCodeType.OK) {
						JSONObject data = new JSONObject(response.getContent());
						if (data != null) {
							String rsp = data.getString("response");
							if (rsp.equals("ok")) {
								storeAccount(userAccount);
							}
							else if (rsp.equals("error")) {
								String msg = data.getString("message");
								if (msg.length() > 0) {
									showMessage(msg);
								}
							}
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					showMessage("Unable to read the server response.");
				}
			}
		});
		webClient.post("https://203.0.113.10/wms/mobileApps/trackUser.php", requestMessage);
	}
	
	/**
	 * With no current account, or none stored under its name, the new one is added at once;
	 * otherwise the old one is removed first and the new one is added only in the removal
	 * callback.
	 */
	private void storeAccount(final UserAccount newAccount) {
		if (account == null) {
			saveAndFinish(newAccount);
			return;
		}
		AccountManager accManager = AccountManager.get(this);
		Account oldAccount = null;
		// Accounts are matched by name within this app's account type.
		for (Account acc : accManager.getAccountsByType("sollerix.account")) {
			if (acc.name.equals(account.getAccountName())) {
				oldAccount = acc;
				break;
			}
		}
		if (oldAccount == null) {
			// Account is new
			saveAndFinish(newAccount);
			return;
		}
		accManager.removeAccount(oldAccount, new AccountManagerCallback<Boolean>() {
			@Override
			public void run(AccountManagerFuture<Boolean> future) {
				try {
					// A false result leaves everything unchanged and shows nothing; only a
					// successful removal clears the cached UserAccount and saves.
					if (future.getResult()) {
						UserAccount.clearCurrent();
						saveAndFinish(newAccount);
					}
				}
				catch (Exception ex) {
					showMessage("Unable to update the account.");
				}
				
			}}, null);
	}
	
	/**
	 * The account name falls back to the email when empty, so a login is stored under the email
	 * address. The same bundle goes into the result intent and into the account's user data.
	 */
	private void saveAndFinish(final UserAccount newAccount) {
		account = newAccount; // Set current account
		Intent resultIntent = new Intent();
		Bundle userData = UserAccount.toBundle(newAccount);
		resultIntent.putExtras(userData);
		Account addedAccount = new Account(newAccount.getAccountName(), "sollerix.account");
		AccountManager accountManager = AccountManager.get(this);
		accountManager.addAccountExplicitly(addedAccount, newAccount.getPassword(), userData);
		// Device registration and the location sharing reload run only after the account has been
		// added.
		AppBase.getInstance().getFcmHelper().registerDevice();
		LocationSharer.load();
		finishWithResult(Activity.RESULT_OK);
	}
	
	private void submitRegister() {
		UserAccount userAccount = new UserAccount();
		
		// The && chain stops at the first empty field, so each submit shows at most one message.
		if (validateField(firstNameField, R.string.msg_no_first_name) &&
			validateField(lastNameField, R.string.msg_no_last_name) &&
			validateField(emailField, R.string.msg_no_mail) &&
			validateField(passwordField, R.string.msg_no_password1) &&
			validateField(passwordVerifyField, R.string.msg_no_password2)) {
			String pass = passwordField.getText().toString(); 
			// Compared untrimmed, while UserAccount.setPassword trims the value that is sent; e.g.
			// " pw" typed twice matches and "pw" is sent.
			if (!pass.equals(passwordVerifyField.getText().toString())) {
				super.showMessageRes(R.string.msg_passwords_missmatch);
			}
			else {
				userAccount.setFirstName(firstNameField.getText().toString());
				userAccount.setLastName(lastNameField.getText().toString());
				userAccount.setEmail(emailField.getText().toString());
				userAccount.setPassword(pass);
				sendRegister(userAccount);
			}
		}
	}
	
	private void submitLogin() {
		UserAccount userAccount = new UserAccount();
		if (validateField(emailField, R.string.msg_no_mail) &&
			validateField(passwordField, R.string.msg_no_password1)) {
			String pass = passwordField.getText().toString(); 
			userAccount.setEmail(emailField.getText().toString());
			userAccount.setPassword(pass);
			sendLogin(userAccount);
		}

	}
	
	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account = UserAccount.getInstance();
		super.getActionBar().setTitle(R.string.sollerix);
		Intent intent = super.getIntent();
		// A missing intent or a missing extra counts as not coming from settings.
		boolean fromSettings = intent != null ? intent.getBooleanExtra("args_from_settings", false) : false;

		if (fromSettings == false) {
			// Show a static frame indicating that the user doesn't have an account yet.
			super.setContentView(R.layout.activity_no_account);
		}
		else {
			// Show an account form. Either to register/edit info, or to login
			
			super.setContentView(R.layout.activity_account);

			super.findViewById(R.id.linkMember).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setRegisterMode(false);
				}
			});
			super.findViewById(R.id.linkRegister).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setRegisterMode(true);
				}
			});
			super.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitRegister();
				}
			});
			super.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitLogin();
				}
			});

			// Get access to needed controls
			firstNameField = (EditText)super.findViewById(R.id.txtNameFirst);
			lastNameField = (EditText)super.findViewById(R.id.txtNameLast);
			emailField = (EditText)super.findViewById(R.id.txtMail);
			passwordField = (EditText)super.findViewById(R.id.txtPassword);
			passwordVerifyField = (EditText)super.findViewById(R.id.txtPasswordVerify);
			
			// Starts in member mode, which shows the edit frame.
			setRegisterMode(false); // Default to 'member' mode

			// Show current data, if available
			if (this.account != null) {
				firstNameField.setText(this.account.getFirstName());
				lastNameField.setText(this.account.getLastName());
				emailField.setText(this.account.getEmail());
				passwordField.setText(this.account.getPassword());
				passwordVerifyField.setText(this.account.getPassword());
			}
		}
	}
}
