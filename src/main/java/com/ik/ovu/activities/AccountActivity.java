/*
 * Offers account sign-in, either through email sign-up and login fragments shown inside this
 * screen or through Facebook, Twitter or Google sign-in. A successful social sign-in builds a User
 * with that network's id, name and token and passes it to the Azure helper's createOrGetUser with
 * a per-network number. In that call's callback the user becomes current and restoreData runs,
 * which restores a saved setup if the user has one, posts LoginSuccessEvent and closes the screen.
 * One progress dialog is shown when a social button is tapped and dismissed on each ending path.
 * The social-change flag is raised so the base class's onResume skips the PIN dialog when the
 * external sign-in screen returns here.
 */
package com.ik.ovu.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.database.AzureHelper;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.events.LoginSuccessEvent;
import com.ik.ovu.fragments.LoginFragment;
import com.ik.ovu.fragments.SignUpFragment;
import com.ik.ovu.objects.User;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.Utils;
import com.rey.material.widget.Button;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;

public class AccountActivity extends BaseFragmentActivity implements View.OnClickListener,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Results with this code are handed to callbackManager in onActivityResult; without that
	 * hand-off the Facebook callback registered in onCreate never fires.
	 */
	public final static int FACEBOOK_REQUEST_CODE = 64206;
	private static final int REQUEST_CODE_TWITTER = 140;
	/**
	 * Only checked in onActivityResult, where a cancelled result with this code dismisses the
	 * dialog and raises the social-change flag.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * Request code for the Google sign-in intent; onActivityResult matches it to read the sign-in
	 * result.
	 */
	private static final int RC_SIGN_IN = 9001;
	/**
	 * Created only when Facebook login succeeds before the profile is available, and stopped after
	 * its first change.
	 */
	private ProfileTracker mProfileTracker;
	private TwitterAuthClient mTwitterClient;
	private CallbackManager callbackManager;
	private Button clear;
	/**
	 * Built in initUI, which onCreate calls after the sign-in clients exist, so it is ready before
	 * any button can be tapped.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Google client whose connection follows this activity's lifecycle; failures are reported to
	 * onConnectionFailed.
	 */
	private GoogleApiClient mPlusClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		setTitle(R.string.account);

		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Right after login the Facebook profile may not be loaded yet, so the code waits
				// for the tracker's first change; otherwise it reads the profile directly. Both
				// paths build the same User and run the same callback.
				if (Profile.getCurrentProfile() == null) {
					mProfileTracker = new ProfileTracker() {
						@Override
						protected void onCurrentProfileChanged(Profile oldProfile, final Profile currentProfile) {

							final User user = new User();
							user.idFb = currentProfile.getId();
							user.nameFb = currentProfile.getName();
							user.tokenFb = AccessToken.getCurrentAccessToken().getToken();

							HelperFactory.getAzureHelper().createOrGetUser(user, 1, new Runnable() {
								@Override
								public void run() {
									PeriodTracker.setCurrentUser(user);
									HelperFactory.getAzureHelper().updateUser();
									restoreData();
								}
							});
							// Stops tracking after the first profile change so later profile
							// updates do not create or fetch the user again.
							mProfileTracker.stopTracking();
						}
					};
					mProfileTracker.startTracking();
				} else {
					Profile profile = Profile.getCurrentProfile();
					final User user = new User();
					user.idFb = profile.getId();
					user.nameFb = profile.getName();
					user.tokenFb = AccessToken.getCurrentAccessToken().getToken();

					HelperFactory.getAzureHelper().createOrGetUser(user, 1, new Runnable() {
						@Override
						public void run() {
							PeriodTracker.setCurrentUser(user);
							HelperFactory.getAzureHelper().updateUser();
							restoreData();
						}
					});
				}
			}

			@Override
			public void onCancel() {
				// restoreData will not run on cancel or error, so the dialog is dismissed here,
				// and the flag keeps the PIN dialog away on return.
				PeriodTracker.setIsSocialChange(true);
				progressDialog.dismiss();
			}

			@Override
			public void onError(FacebookException e) {
				PeriodTracker.setIsSocialChange(true);
				progressDialog.dismiss();
			}
		});

		mTwitterClient = new TwitterAuthClient();

		// The ID token request uses the web client id so that getIdToken in onActivityResult
		// returns a token; the email is requested as well.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestEmail()
				.build();
		mPlusClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();


		initUI();
	}

	private void initUI() {

		progressDialog = new ProgressDialog(AccountActivity.this);
		// A dim amount of zero keeps the background undimmed behind the progress dialog, and the
		// blur flag is added instead.
		WindowManager.LayoutParams wlmp = progressDialog.getWindow().getAttributes();
		wlmp.dimAmount = 0.0f;
		progressDialog.getWindow().setAttributes(wlmp);
		progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		clear = (Button) findViewById(R.id.clear);
		// The clear button appears only when the FLAG_DEBUGGABLE bit is set in the application
		// flags. The dialog is dismissed whatever the result, but the toast appears only on
		// success.
		boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		if (isDebuggable) {
			clear.setVisibility(View.VISIBLE);
			clear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog.show();
					HelperFactory.getAzureHelper().deleteTestInfo(new AzureHelper.AsyncCallback() {
						@Override
						public void onResult(boolean isSuccess) {
							progressDialog.dismiss();
							if (isSuccess) {
								showToast("database is empty", Toast.LENGTH_SHORT);
							}
						}
					});
				}
			});
		} else {
			clear.setVisibility(View.GONE);
		}

		findViewById(R.id.bt_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stores no_offer_account = true in the preferences file named after the package;
				// commit writes synchronously before the screen closes.
				PeriodTracker.getInstance().getSharedPreferences(
						PeriodTracker.getInstance().getPackageName(),
						Context.MODE_PRIVATE).edit().putBoolean("no_offer_account", true).commit();
				finish();
			}
		});

		findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addFragment(new SignUpFragment(), R.string.sign_up);
			}
		});

		findViewById(R.id.login_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addFragment(new LoginFragment(), R.string.sign_in);
			}
		});
		// The three social buttons share this activity's onClick, which tells them apart by view
		// id.
		findViewById(R.id.connect_fb).setOnClickListener(this);
		findViewById(R.id.connect_tw).setOnClickListener(this);
		findViewById(R.id.connect_gp).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Checked before the dialog is shown, so an offline tap leaves no dialog open.
		if (!Utils.isNetworkAvailable()) {
			showToast(R.string.inet_off, Toast.LENGTH_LONG);
			return;
		}
		int id = v.getId();
		progressDialog.show();
		if (id == R.id.connect_fb) {
			// Logging out first makes Facebook ask for sign-in again instead of reusing the
			// previous login; only public_profile is requested.
			LoginManager.getInstance().logOut();
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
		} else if (id == R.id.connect_tw) {
			progressDialog.show();
			// Removes web session cookies and any active Twitter session so authorize starts a
			// fresh sign-in.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			// clear old session
			Twitter.getSessionManager().clearActiveSession();
			Twitter.logOut();
			mTwitterClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
				@Override
				public void success(Result<TwitterSession> result) {
					final User tempUser = new User();
					// The numeric Twitter user id is stored as a string by concatenating it with
					// an empty string.
					tempUser.idTw = result.data.getUserId() + "";
					tempUser.nameTw = result.data.getUserName();
					tempUser.tokenTw = result.data.getAuthToken().token;
					HelperFactory.getAzureHelper().createOrGetUser(tempUser, 0, new Runnable() {
						@Override
						public void run() {
							PeriodTracker.setCurrentUser(tempUser);
							// tempUser.id is read only inside the callback, after createOrGetUser
							// has finished.
							Utils.cacheUser(tempUser.id);
							restoreData();
						}
					});
				}

				@Override
				public void failure(TwitterException e) {
					PeriodTracker.setIsSocialChange(true);
					progressDialog.dismiss();
					L.logE(e);
				}
			});
		} else if (id == R.id.connect_gp) {
			// With Play services present, a connected client first drops its default account so
			// the account picker is shown again; without them the dialog is dismissed at once.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
				if (mPlusClient.isConnected()) {
					mPlusClient.clearDefaultAccountAndReconnect();
				}
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mPlusClient);
				startActivityForResult(signInIntent, RC_SIGN_IN);

			} else {
				showToast("Google Play services is missing", Toast.LENGTH_LONG);
				progressDialog.dismiss();
			}
		}
		// Reached after the network check on every branch, so the flag is set even when the
		// sign-in flow has already ended with an error.
		PeriodTracker.setIsSocialChange(true);
	}


	@Override
	protected void onResume() {
		L.log("PeriodTracker.isSocialChange()", PeriodTracker.isSocialChange());
		super.onResume();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(AccountActivity.class.getName(), "onConnectionFailed:" + result);
		Toast.makeText(AccountActivity.this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request-code checks are independent ifs, so each code reaches only its own handler.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_CANCELED) {
			progressDialog.dismiss();
			PeriodTracker.setIsSocialChange(true);
		}

		if (requestCode == FACEBOOK_REQUEST_CODE) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}

		if (requestCode == REQUEST_CODE_TWITTER) {
			mTwitterClient.onActivityResult(requestCode, resultCode, data);
		}

		if (requestCode == RC_SIGN_IN) {
			// Any failed or cancelled Google sign-in ends in the else branch, which dismisses the
			// dialog and raises the flag.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			L.log("result", result.getStatus());
			if (result.isSuccess()) {
				GoogleSignInAccount acct = result.getSignInAccount();
				final User tempUser = new User();
				tempUser.idGp = acct.getId();
				tempUser.nameGp = acct.getDisplayName();
				tempUser.tokenGp = acct.getIdToken();
				Log.e("tempUser", tempUser.toString());
				// Google users are created or fetched with number 2, then cached and updated
				// before the data is restored.
				HelperFactory.getAzureHelper().createOrGetUser(tempUser, 2, new Runnable() {
					@Override
					public void run() {
						PeriodTracker.setCurrentUser(tempUser);
						Utils.cacheUser(tempUser.id);
						HelperFactory.getAzureHelper().updateUser();
						restoreData();
					}
				});
			} else {
				Log.e(AccountActivity.class.getName(), "Google Sign In failed.");
				PeriodTracker.setIsSocialChange(true);
				progressDialog.dismiss();
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Resets the title that addFragment changed, since back pops the fragment from the back
		// stack.
		setTitle(R.string.account);
		super.onBackPressed();
	}

	/**
	 * Replaces the contents of fragmentLayout and adds the change to the back stack, so back
	 * returns to the account buttons; the title follows the fragment.
	 */
	private void addFragment(Fragment fragment, int title) {
		FragmentManager frgMan = getSupportFragmentManager();
		FragmentTransaction ft = frgMan.beginTransaction();
		ft.replace(R.id.fragmentLayout, fragment).addToBackStack(null).commit();
		setTitle(title);
	}

	/**
	 * With a setupId, the dialog is dismissed and the screen finished only after restoreSetup's
	 * callback has reset the setup. Without one, the event is posted and the screen closes at
	 * once.
	 */
	private void restoreData() {
		if (PeriodTracker.getCurrentUser().setupId != null) {
			HelperFactory.getAzureHelper().restoreSetup(new Runnable() {
				@Override
				public void run() {
					PeriodHelper.resetSetup();
					BusProvider.getInstance().post(new LoginSuccessEvent());
					progressDialog.dismiss();
					finish();
				}
			});
		} else {
			BusProvider.getInstance().post(new LoginSuccessEvent());
			progressDialog.dismiss();
			finish();
		}
	}
}
