/*
 * Runs the settings screen, which edits cycle, pregnancy, contraception, reminder, unit,
 * colour-scheme and language options, links Facebook, Twitter and Google accounts, and sells ad
 * removal. Handlers change the shared setupCycle record or integer keys in SettingsDataHelper,
 * save them through the setup DAO or SettingsDataHelper, post a SettingChangeEvent on the bus, and
 * redraw through updateSettingsUIValues. Sub-screens open as fragments in an overlay on the back
 * stack. Each sign-in starts in onClick, comes back through onActivityResult, a provider callback
 * or onConnected, and ends in a shared step that merges a temporary User and calls
 * createOrGetUser.
 */
package com.ik.ovu.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.dialogs.ColorSchemeDialog;
import com.ik.ovu.dialogs.ContraceptionDialog;
import com.ik.ovu.dialogs.CycleDialog;
import com.ik.ovu.dialogs.PeriodDialog;
import com.ik.ovu.dialogs.PregnancyDateDialog;
import com.ik.ovu.dialogs.ProgressDialog;
import com.ik.ovu.dialogs.UnitsDialog;
import com.ik.ovu.dialogs.WarnSocialDialog;
import com.ik.ovu.events.LoginSuccessEvent;
import com.ik.ovu.events.NotifyShowEvent;
import com.ik.ovu.events.PregnancyModeEvent;
import com.ik.ovu.events.SettingChangeEvent;
import com.ik.ovu.fragments.ContraceptionNotificationFragment;
import com.ik.ovu.fragments.LoginFragment;
import com.ik.ovu.fragments.NotificationFragment;
import com.ik.ovu.fragments.SetupPasscodeFragment;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.User;
import com.ik.ovu.purchase.util.IabHelper;
import com.ik.ovu.purchase.util.IabResult;
import com.ik.ovu.purchase.util.Purchase;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.settings.SettingsList;
import com.ik.ovu.utils.BusProvider;
import com.ik.ovu.utils.L;
import com.ik.ovu.utils.LightConvertor;
import com.ik.ovu.utils.LocaleController;
import com.ik.ovu.utils.Utils;
import com.ik.ovu.views.SimpleSettingsList;
import com.ik.ovu.views.Switch;
import com.ik.ovu.widget.WidgetCycleProvider;
import com.ik.ovu.widget.WidgetNotesProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.rey.material.widget.Button;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the click listener for the three "connect" rows and as the Google client's connection
 * callbacks, so those events arrive in this class's onClick, onConnected, onConnectionSuspended
 * and onConnectionFailed.
 */
public class SettingsActivity extends BaseFragmentActivity implements OnClickListener, ConnectionCallbacks,
        OnConnectionFailedListener {

    public static final String LISTENER = "listener";
    /**
     * onActivityResult uses these request codes to route results. RC_REQUEST goes to the billing
     * helper, REQUEST_CODE_TWITTER to the Twitter auth client, REQUEST_CODE_RESOLVE_ERR to a
     * Google reconnect or dismissal, and FACEBOOK_REQUEST_CODE to the Facebook callback manager.
     */
    static final int RC_REQUEST = 10001;
    private static final int REQUEST_CODE_TWITTER = 140;
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    public static final int FACEBOOK_REQUEST_CODE = 64206;

    /**
     * Set up in onCreate. It is reapplied with onResume() when the activity resumes, after a login
     * event and on Back, and changeLocalization() is called on it when a language is picked.
     */
    private LocaleController configController;
    /**
     * Facebook login results reach the callback registered in onCreate only after onActivityResult
     * passes them to this manager.
     */
    private CallbackManager callbackManager;
    private TwitterAuthClient mTwitterClient;

    /**
     * Built in onCreate with the Plus API and the login and profile scopes. It is connected only
     * when the Google connect row is tapped; results then arrive in onConnected or
     * onConnectionFailed.
     */
    private GoogleApiClient mPlusClient;
    /**
     * One progress dialog is shared by every sign-in flow. Success, cancel, error, failure and
     * warning paths dismiss it, and it is shown again when the user confirms linking in
     * WarnSocialDialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Container for sub-screen fragments. addSettingsFragment makes it visible and onBackPressed
     * hides it again.
     */
    private FrameLayout fragmentLayout;

    /**
     * The current setup record. The cycle, period, pregnancy and contraception handlers edit it in
     * place and write it back with createOrUpdate. It is reloaded from PeriodHelper whenever
     * updateSettingsUIValues(true) runs, and its non-null state in initSettingsCycle decides
     * whether those row handlers exist at all.
     */
    private SetupCycle setupCycle;

    /**
     * Kept in a field so the anonymous tracker can reach itself and stop tracking after its first
     * profile change.
     */
    private ProfileTracker mProfileTracker;
    private ShareDialog shareDialog;
    private Button disableAd;

    private DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
            .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300)).build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configController = new LocaleController(this);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings);
        fragmentLayout = (FrameLayout) findViewById(R.id.fragmentLayout);

        // Loaded before initSettingsCycle runs, because that method attaches the cycle, pregnancy
        // and reminder handlers only when setupCycle is non-null.
        setupCycle = PeriodHelper.getSetup();

        callbackManager = CallbackManager.Factory.create();
        // The Facebook callback is registered once, here. The login itself starts in onClick, and
        // its result comes back through callbackManager in onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Profile profile = Profile.getCurrentProfile();
                // The current profile can still be null right after login. In that case the
                // tracker waits for the first profile change, links that profile and stops
                // tracking, so changeFacebookUser runs once per login on either branch.
                if (profile == null) {
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            changeFacebookUser(currentProfile);
                            mProfileTracker.stopTracking();
                        }
                    };
                    mProfileTracker.startTracking();
                } else {
                    changeFacebookUser(Profile.getCurrentProfile());
                }
            }

            @Override
            public void onCancel() {
                // On cancel or error the social-change flag is still raised and the progress
                // dialog closed. The current user is left untouched.
                PeriodTracker.setIsSocialChange(true);
                progressDialog.dismiss();
            }

            @Override
            public void onError(FacebookException exception) {
                PeriodTracker.setIsSocialChange(true);
                progressDialog.dismiss();
            }
        });
        // The share dialog and Twitter auth client are created once and reused by shareFacebook
        // and the Twitter connect branch.
        shareDialog = new ShareDialog(this);
        mTwitterClient = new TwitterAuthClient();

        // Initializing google plus api client
        mPlusClient = new GoogleApiClient.Builder(this, this, this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();

        // The spinner window gets no dimming plus the blur flag, so the settings screen stays
        // visible behind it. The dialog must exist before any sign-in callback tries to dismiss
        // it.
        progressDialog = new ProgressDialog(this);
        LayoutParams lp = progressDialog.getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        progressDialog.getWindow().setAttributes(lp);
        progressDialog.getWindow().addFlags(LayoutParams.FLAG_BLUR_BEHIND);

        // The cycle rows and account rows are bound before the language row. All three need the
        // views inflated by setContentView above.
        initSettingsCycle();
        initSettingsUser();
        initSettingsGeneral(R.array.language, R.string.setting_language, new SimpleSettingsList.CustomItemClick() {

            private int tempCounterForOneChange = 0;

            // The click handler is Parcelable so it can be handed to SettingsList.newInstance. Its
            // parcel methods write nothing, so no state goes with it.
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }

            @Override
            public int getChoiceMode() {
                return ListView.CHOICE_MODE_SINGLE;
            }

            @Override
            public void saveMultiChoiceListViewValues(ListView listView) {
            }

            @Override
            public void onListItemClickCustom(ListView listView, View view, int position, long id) {
                // The localization flag is toggled only when the chosen index differs from the
                // saved one. onPause reads it through isLocalizationChange and, when it is set,
                // resets the counters and finishes this activity.
                if (SettingsDataHelper.getData("Language") != position) {
                    PeriodTracker.toggleLocalizationChange();
                }
                SettingsDataHelper.saveSettingsData("Language", position);
                configController.changeLocalization();
                // The title is set again after changeLocalization so its text is reread from
                // resources under the newly applied locale.
                setTitle(R.string.setting_language);
                tempCounterForOneChange++;
                BusProvider.getInstance().post(new SettingChangeEvent());
            }

            @Override
            public void setListViewValues(ListView listView) {
                // Checks the saved language index when the list is shown. This is the same index
                // into R.array.language that updateSettingsUIValues uses for the row label.
                listView.setItemChecked(SettingsDataHelper.getData("Language"), true);
            }
        });
        disableAd = (Button) findViewById(R.id.remove_ads);
        // If ads are already disabled, the button is hidden and gets no listener. Otherwise a tap
        // runs buy().
        if (SettingsDataHelper.isAdsDisabled()) {
            disableAd.setVisibility(View.GONE);
        } else {
            disableAd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    buy();
                }
            });
        }
    }

    /**
     * Shows the share dialog only if the SDK can show link content and the current user's Facebook
     * token is non-empty. Otherwise it does nothing. The link content carries the app name as its
     * title.
     */
    private void shareFacebook() {
        L.log("shareFacebook", "call");
        if (ShareDialog.canShow(ShareLinkContent.class) && !PeriodTracker.getCurrentUser().tokenFb.isEmpty()) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.app_name))
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.ik.ovu"))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    /**
     * Links a Facebook profile. The current user is copied into a temporary User, the profile id
     * and name and the current access token are set, and createOrGetUser is called with provider
     * value 1. Its Runnable decides, from tempUser.isEmpty(), whether to adopt that user or ask
     * before linking the profile to the current account.
     */
    private void changeFacebookUser(final Profile profile) {
        final User tempUser = new User();
        tempUser.merge(PeriodTracker.getCurrentUser());
        tempUser.idFb = profile.getId();
        tempUser.nameFb = profile.getName();
        tempUser.tokenFb = AccessToken.getCurrentAccessToken().getToken();
        HelperFactory.getAzureHelper().createOrGetUser(tempUser, 1, new Runnable() {
            @Override
            public void run() {
                // A non-empty tempUser becomes the current user, is sent with updateUser, and has
                // its id cached. If it has a setupId, the saved setup is restored first, and only
                // when that finishes is a SettingChangeEvent posted, the account rows redrawn and
                // the spinner closed.
                if (!tempUser.isEmpty()) {
                    PeriodTracker.setCurrentUser(tempUser);
                    HelperFactory.getAzureHelper().updateUser();
                    Utils.cacheUser(tempUser.id);
                    if (PeriodTracker.getCurrentUser().setupId != null) {
                        HelperFactory.getAzureHelper().restoreSetup(new Runnable() {

                            @Override
                            public void run() {
                                BusProvider.getInstance().post(new SettingChangeEvent());
                                initSettingsUser();
                                progressDialog.dismiss();
                            }
                        });
                    } else {
                        initSettingsUser();
                        progressDialog.dismiss();
                    }
                } else {
                    // For an empty result a WarnSocialDialog is shown and the spinner closed. Only
                    // on confirm are the Facebook fields set again on a fresh merge of the current
                    // user, with updateSocial set to 1. The spinner then reopens until updateUser
                    // finishes and the new user is adopted.
                    WarnSocialDialog dialog = new WarnSocialDialog(getContext(),
                            new WarnSocialDialog.SocialDialogListener() {
                                @Override
                                public void onResult(Dialog dialog) {
                                    tempUser.merge(PeriodTracker.getCurrentUser());
                                    tempUser.idFb = profile.getId();
                                    tempUser.nameFb = profile.getName();
                                    tempUser.tokenFb = AccessToken.getCurrentAccessToken().getToken();
                                    tempUser.updateSocial = 1;
                                    progressDialog.show();
                                    HelperFactory.getAzureHelper().updateUser(tempUser, new Runnable() {
                                        @Override
                                        public void run() {
                                            PeriodTracker.setCurrentUser(tempUser);
                                            initSettingsUser();
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(true);
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Starts the billing flow for the ad-removal SKU under RC_REQUEST, and skips it if the
     * purchase is already saved. The result travels from onActivityResult through
     * handleActivityResult to mPurchaseFinishedListener.
     */
    private void buy() {
        if (!SettingsDataHelper.isAdsDisabled()) {
            PeriodTracker.getIabHelper().launchPurchaseFlow(this, getResources().getString(R.string.sku_ads_disable), RC_REQUEST,
                    mPurchaseFinishedListener);
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed result returns with no message. Only a purchase whose SKU matches the
        // ad-removal SKU shows a toast, saves the purchase flag and hides the button.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                return;
            }
            if (purchase.getSku().equals(getResources().getString(R.string.sku_ads_disable))) {
                Toast.makeText(getApplicationContext(),"Purchase for disabling ads done.",Toast.LENGTH_SHORT).show();
                SettingsDataHelper.savePurchase(true);
                disableAd.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onResume() {
        // Registers on the bus first so the @Subscribe handlers receive events while the screen is
        // in front. It then reloads the setup from PeriodHelper, redraws every account and
        // settings row, and reapplies the locale before the superclass resume.
        BusProvider.getInstance().register(this);
        initSettingsUser();
        updateSettingsUIValues(true);
        configController.onResume();
        super.onResume();
    }

    @Subscribe
    public void onLogin(LoginSuccessEvent loginSuccessEvent) {
        initSettingsUser();
        updateSettingsUIValues(true);
        configController.onResume();
    }

    @Subscribe
    public void onNotifyEvent(final NotifyShowEvent event) {
        // Notify events name their target activity class, and events for any other activity are
        // ignored.
        if (!event.activityName.equals(getClass().getName())) {
            return;
        }
        // A BadTokenException, raised when the window can no longer host a dialog, is caught so a
        // late event cannot crash the screen.
        try {
            showInfoDialog(event.text);
        } catch (WindowManager.BadTokenException ex) {
            L.log("WindowManager.BadTokenException", ex.getMessage());
        }
    }

    @Override
    protected void onPause() {
        // Unregisters to balance the registration in onResume.
        BusProvider.getInstance().unregister(this);
        // When the activity is paused without finishing, it finishes itself if the theme flag is
        // set, or otherwise if the localization flag is set. The counters are reset first in both
        // cases. The theme check comes first, so with both flags set the theme branch runs, with
        // the same effect.
        if (!isFinishing()) {
            if (!PeriodTracker.getInstance().isThemeChange()) {
                if (PeriodTracker.getInstance().isLocalizationChange()) {
                    PeriodTracker.getInstance().resetCounters();
                    finish();
                }
            } else {
                PeriodTracker.getInstance().resetCounters();
                finish();
            }
        }
        super.onPause();
    }

    /**
     * These helpers look the view up by id on every call and cast it. Each id must name a view of
     * the expected type in activity_settings, or the cast fails.
     */
    private void setStringValueIntoTextView(int viewId, String value) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setText(value);
    }

    /**
     * Only clickability changes. The view stays visible and keeps its look, so callers pair this
     * with setTextColorTextView to grey out the label.
     */
    private void setEnabledView(int viewId, boolean isEnabled) {
        findViewById(viewId).setClickable(isEnabled);
    }

    /**
     * Enabled labels use tut_text_color and disabled ones tut_value_color.
     */
    private void setTextColorTextView(int viewId, boolean isEnabled) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setTextColor(isEnabled ? getResources().getColor(R.color.tut_text_color) : getResources()
                .getColor(R.color.tut_value_color));
    }

    private void setCheckedSwitch(int viewId, boolean isChecked) {
        Switch s = (Switch) findViewById(viewId);
        s.setChecked(isChecked);
    }

    /**
     * Redraws the account section from PeriodTracker.getCurrentUser() and rebinds every click
     * listener in it. It runs after each sign-in, link, disconnect or logout. With no user, the
     * login panel is shown. Otherwise the account panel shows the email row and one row per
     * provider.
     */
    private void initSettingsUser() {
        L.log("PeriodTracker.getCurrentUser()", PeriodTracker.getCurrentUser());

        View userEmail = findViewById(R.id.user_email);
        View loginSettings = findViewById(R.id.login_settings);
        View userAccount = findViewById(R.id.user_account);

        TextView tvSettingsTwitter = (TextView) findViewById(R.id.settings_twitter);
        TextView tvTwitterConnect = (TextView) findViewById(R.id.twitter_connect);
        TextView tvSettingsFaceBook = (TextView) findViewById(R.id.settings_facebook);
        TextView tvFbConnect = (TextView) findViewById(R.id.facebook_connect);
        TextView tvSettingsGoogle = (TextView) findViewById(R.id.settings_google);
        TextView tvGoogleConnect = (TextView) findViewById(R.id.google_connect);

        ImageView ivIcTwitter = (ImageView) findViewById(R.id.ic_twitter);
        ImageView ivIcFacebook = (ImageView) findViewById(R.id.ic_facebook);
        ImageView ivIcGoogle = (ImageView) findViewById(R.id.ic_google);

        if (PeriodTracker.getCurrentUser().isEmpty()) {
            loginSettings.setVisibility(View.VISIBLE);
            userAccount.setVisibility(View.GONE);
            // Listeners are replaced on every call rather than added, so repeated redraws never
            // stack handlers. Sign-up starts AccountActivity, and email sign-in opens
            // LoginFragment.newInstance(true) in the overlay.
            findViewById(R.id.sign_up_settings).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, AccountActivity.class);
                    startActivity(intent);
                }
            });
            findViewById(R.id.login_email_settings).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSettingsFragment(LoginFragment.newInstance(true), R.string.sign_in);
                }
            });
        } else {
            loginSettings.setVisibility(View.GONE);
            userAccount.setVisibility(View.VISIBLE);
            // The email row and its logout action are set up only for users with an email.
            if (PeriodTracker.getCurrentUser().email != null) {
                userEmail.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.account_email)).setText(PeriodTracker.getCurrentUser().email);
                findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout clears the in-memory user, caches "undefined" in place of a user
                        // id, resets the helper factory, posts a settings change and redraws this
                        // section as signed out.
                        PeriodTracker.getCurrentUser().clear();
                        Utils.cacheUser("undefined");
                        HelperFactory.resetHelper();
                        BusProvider.getInstance().post(new SettingChangeEvent());
                        initSettingsUser();
                    }
                });
            } else {
                userEmail.setVisibility(View.GONE);
            }
            // A provider counts as connected only when both its token and its id are set. The row
            // then shows that provider's account name and a disconnect action.
            if (PeriodTracker.getCurrentUser().tokenTw != null && PeriodTracker.getCurrentUser().idTw != null) {
                ivIcTwitter.setSelected(true);
                tvSettingsTwitter.setText(PeriodTracker.getCurrentUser().nameTw);
                tvTwitterConnect.setText(getResources().getString(R.string.disconnect));
                tvTwitterConnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disconnect clears only the token. If no provider token and no email
                        // remain, the account is dropped exactly as logout does. Otherwise
                        // updateUser saves the change and the rows are redrawn when it finishes.
                        // For example, a user with only a Twitter token and no email is signed out
                        // by this tap.
                        PeriodTracker.getCurrentUser().tokenTw = null;
                        if (PeriodTracker.getCurrentUser().tokenFb == null && PeriodTracker.getCurrentUser().tokenTw == null
                                && PeriodTracker.getCurrentUser().tokenGp == null
                                && PeriodTracker.getCurrentUser().email == null) {
                            Utils.cacheUser("undefined");
                            HelperFactory.resetHelper();
                            PeriodTracker.getCurrentUser().clear();
                            initSettingsUser();
                            BusProvider.getInstance().post(new SettingChangeEvent());
                        } else {
                            HelperFactory.getAzureHelper().updateUser(new Runnable() {
                                @Override
                                public void run() {
                                    initSettingsUser();
                                }
                            });
                        }
                    }
                });
            } else {
                // Unconnected rows show the provider name and "connect". Their click goes to this
                // activity's onClick, which picks the provider by view id.
                ivIcTwitter.setSelected(false);
                tvSettingsTwitter.setText(getResources().getString(R.string.twitter));
                tvTwitterConnect.setText(getResources().getString(R.string.connect));
                tvTwitterConnect.setOnClickListener(this);
            }
            if (PeriodTracker.getCurrentUser().tokenFb != null && PeriodTracker.getCurrentUser().idFb != null) {
                ivIcFacebook.setSelected(true);
                tvSettingsFaceBook.setText(PeriodTracker.getCurrentUser().nameFb);
                tvFbConnect.setText(getResources().getString(R.string.disconnect));
                tvFbConnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same rule as the Twitter disconnect, applied to the Facebook token.
                        PeriodTracker.getCurrentUser().tokenFb = null;
                        if (PeriodTracker.getCurrentUser().tokenFb == null && PeriodTracker.getCurrentUser().tokenTw == null
                                && PeriodTracker.getCurrentUser().tokenGp == null
                                && PeriodTracker.getCurrentUser().email == null) {
                            Utils.cacheUser("undefined");
                            HelperFactory.resetHelper();
                            PeriodTracker.getCurrentUser().clear();
                            initSettingsUser();
                            BusProvider.getInstance().post(new SettingChangeEvent());
                        } else {
                            HelperFactory.getAzureHelper().updateUser(new Runnable() {
                                @Override
                                public void run() {
                                    initSettingsUser();
                                }
                            });
                        }
                    }
                });
            } else {
                ivIcFacebook.setSelected(false);
                tvSettingsFaceBook.setText(getResources().getString(R.string.facebook));
                tvFbConnect.setText(getResources().getString(R.string.connect));
                tvFbConnect.setOnClickListener(this);
            }
            if (PeriodTracker.getCurrentUser().tokenGp != null && PeriodTracker.getCurrentUser().idGp != null) {
                ivIcGoogle.setSelected(true);
                tvSettingsGoogle.setText(PeriodTracker.getCurrentUser().nameGp);
                tvGoogleConnect.setText(getResources().getString(R.string.disconnect));
                tvGoogleConnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same rule as the Twitter disconnect, applied to the Google token.
                        PeriodTracker.getCurrentUser().tokenGp = null;
                        if (PeriodTracker.getCurrentUser().tokenFb == null && PeriodTracker.getCurrentUser().tokenTw == null
                                && PeriodTracker.getCurrentUser().tokenGp == null
                                && PeriodTracker.getCurrentUser().email == null) {
                            Utils.cacheUser("undefined");
                            HelperFactory.resetHelper();
                            PeriodTracker.getCurrentUser().clear();
                            initSettingsUser();
                            BusProvider.getInstance().post(new SettingChangeEvent());
                        } else {
                            HelperFactory.getAzureHelper().updateUser(new Runnable() {
                                @Override
                                public void run() {
                                    initSettingsUser();
                                }
                            });
                        }
                    }
                });
            } else {
                ivIcGoogle.setSelected(false);
                tvSettingsGoogle.setText(getResources().getString(R.string.google));
                tvGoogleConnect.setText(getResources().getString(R.string.connect));
                tvGoogleConnect.setOnClickListener(this);
            }
        }
    }

    /**
     * Binds the cycle-related rows. The passcode row always opens SetupPasscodeFragment. The
     * initial value fill and every other handler exist only if setupCycle was non-null when this
     * ran, so without a setup those rows do nothing when tapped.
     */
    private void initSettingsCycle() {

        View foreground_Password = findViewById(R.id.foreground_Password);
        View foreground_Cycle = findViewById(R.id.foreground_Cycle);
        View foreground_Periodl = findViewById(R.id.foreground_Periodl);
        View foreground_start_pregnancy = findViewById(R.id.foreground_start_pregnancy);
        View foreground_end_pregnancy = findViewById(R.id.foreground_end_pregnancy);
        View foreground_Units = findViewById(R.id.foreground_Units);
        View foreground_color_scheme = findViewById(R.id.foreground_color_scheme);

        Switch sw_contraception = (Switch) findViewById(R.id.sw_hormonal_contraception);
        Switch sw_pregancy  = (Switch) findViewById(R.id.sw_pregancy);
        Switch sw_average  = (Switch) findViewById(R.id.sw_average);
        Switch sw_forecast  = (Switch) findViewById(R.id.sw_forecast);
        RelativeLayout foreground_Contraception  = (RelativeLayout) findViewById(R.id.foreground_Contraception);
        RelativeLayout foreground_Average  = (RelativeLayout) findViewById(R.id.foreground_Average);
        RelativeLayout foreground_Forecast  = (RelativeLayout) findViewById(R.id.foreground_Forecast);
        RelativeLayout foreground_Hormonal_conraception = (RelativeLayout) findViewById(R.id.foreground_Hormonal_conraception);
        RelativeLayout foreground_Pregancy  = (RelativeLayout) findViewById(R.id.foreground_Pregancy);
        RelativeLayout foreground_Period  = (RelativeLayout) findViewById(R.id.foreground_Period);
        RelativeLayout foreground_Fertile  = (RelativeLayout) findViewById(R.id.foreground_Fertile);
        RelativeLayout foreground_Ovulation  = (RelativeLayout) findViewById(R.id.foreground_Ovulation);

        foreground_Password.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addSettingsFragment(new SetupPasscodeFragment(), R.string.setup_pass_setting_title);
            }
        });

        if (setupCycle != null) {
            updateSettingsUIValues();
            TextView tvSettingsUnits_value = (TextView) findViewById(R.id.settingsUnits_value);
            // A stored units value above zero shows imperial and zero shows metric. onUnitsSet
            // below writes values using the same split.
            tvSettingsUnits_value.setText(SettingsDataHelper.getData("units") > 0 ? R.string.imperial : R.string.metric);
            foreground_Cycle.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The dialog starts at the current cycle length and fault.
                    CycleDialog dialog = new CycleDialog(getContext(), setupCycle.cycleLength, setupCycle.cycleFault,
                            new CycleDialog.CycleDialogListener() {
                                @Override
                                public void onCycleSet(Dialog dialog, int days, int fault) {
                                    L.log("onCycleSet", "days " + days);
                                    // A cycle is accepted only if both fertile-window bounds stay
                                    // positive. With days 28 and fault 2, check1 is 26 minus
                                    // FERTILE_START_OFFSET and check2 is 30 minus
                                    // FERTILE_END_OFFSET. If either is zero or below, a centred
                                    // toast appears, the dialog stays open and nothing is saved.
                                    int check1 = days - fault - PeriodHelper.FERTILE_START_OFFSET;
                                    int check2 = days + fault - PeriodHelper.FERTILE_END_OFFSET;
                                    if (check1 > 0 && check2 > 0) {
                                        // On acceptance the setup is changed and redrawn, the
                                        // fault is also saved as cycle_fault, the record is
                                        // persisted, and the average-data update task is started
                                        // before listeners are notified. A failed DAO write is
                                        // only logged, so the screen keeps showing the new values.
                                        setupCycle.cycleLength = days;
                                        setupCycle.cycleFault = fault;
                                        dialog.dismiss();
                                        updateSettingsUIValues();
                                        SettingsDataHelper.saveSettingsData("cycle_fault", fault);
                                        try {
                                            HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
                                        } catch (SQLException e) {
                                            L.logE(e);
                                        }
                                        PeriodHelper.startUpdateAvgDataTask();
                                        BusProvider.getInstance().post(new SettingChangeEvent());
                                    } else {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                R.string.avg_cycle_failed, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                        toast.show();
                                    }
                                }
                            });
                    dialog.setTitle(R.string.setup_period_length);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });

            foreground_Periodl.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PeriodDialog dialog = new PeriodDialog(getContext(), setupCycle.periodLength,
                            new PeriodDialog.PeriodDialogListener() {
                                @Override
                                public void onPeriodSet(Dialog dialog, int days) {
                                    // Period length is taken without a range check here. It then
                                    // goes through the same save, average-update and notify
                                    // sequence as the cycle dialog.
                                    setupCycle.periodLength = days;
                                    dialog.dismiss();
                                    updateSettingsUIValues();
                                    try {
                                        HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
                                    } catch (SQLException e) {
                                        L.logE(e);
                                    }
                                    PeriodHelper.startUpdateAvgDataTask();
                                    BusProvider.getInstance().post(new SettingChangeEvent());
                                }
                            });
                    dialog.setTitle(R.string.setup_period_length);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });

        // Both the switch and its whole row change contraception. A row tap flips the switch first
        // so onClickContraception reads the new state. The pregnancy, average and forecast rows
        // use the same pattern.
        sw_contraception.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onClickContraception(sw_contraception);
                }
            });
        foreground_Hormonal_conraception.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sw_contraception.setChecked(!sw_contraception.isChecked());
                    onClickContraception(sw_contraception);
                }
            });

        sw_pregancy.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onClickPregnancy(sw_pregancy ,sw_contraception);
                }
            });

        foreground_Pregancy.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sw_pregancy.setChecked(!sw_pregancy.isChecked());
                    onClickPregnancy(sw_pregancy ,sw_contraception);
                }
            });

        foreground_start_pregnancy.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Outside pregnancy mode the start and end date rows return at once.
                    // updateSettingsUIValues also makes them non-clickable.
                    if(!setupCycle.pregnancyMode) return;

                    PregnancyDateDialog fragment;
                    // The picker opens on the saved date when one exists, and otherwise on the
                    // dialog's own default.
                    if (setupCycle.pregnancyDate != null) {

                        Calendar c = Calendar.getInstance();
                        c.setTime(setupCycle.pregnancyDate);
                        fragment = PregnancyDateDialog.newInstance(c);
                    } else {
                        fragment = new PregnancyDateDialog();
                    }
                    fragment.show(getSupportFragmentManager(), "datePicker");
                    fragment.setDayListener(new PregnancyDateDialog.DateDialogListener() {
                        @Override
                        public void onDaySet(Date date) {
                            // Dates are compared as whole days through millisToDays, so any time
                            // today is allowed. Only a day after today is rejected with a toast,
                            // and nothing is saved.
                            if (PeriodHelper.millisToDays(date.getTime()) > PeriodHelper.millisToDays(Calendar
                                    .getInstance())) {
                                Toast toast = Toast.makeText(SettingsActivity.this, R.string.date_not_valid,
                                        Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                                return;
                            }
                            // A valid start date is stored and redrawn, the record is persisted,
                            // settings and pregnancy-mode events are posted, and both widget
                            // providers are refreshed.
                            setupCycle.pregnancyDate = date;
                            updateSettingsUIValues();
                            try {
                                HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
                            } catch (SQLException e) {
                                L.logE(e);
                            }
                            BusProvider.getInstance().post(new SettingChangeEvent());
                            BusProvider.getInstance().post(new PregnancyModeEvent());
                            WidgetCycleProvider.updateAllWidgets(PeriodTracker.getInstance());
                            WidgetNotesProvider.updateAllWidgets(PeriodTracker.getInstance());
                        }

                        // Empty Parcelable methods mean the listener carries no state through a
                        // parcel.
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {
                        }
                    });
                }
            });

        foreground_end_pregnancy.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    if(!setupCycle.pregnancyMode) return;

                    PregnancyDateDialog fragment;
                    if (setupCycle.childbirthDate != null) {

                        Calendar c = Calendar.getInstance();
                        c.setTime(setupCycle.childbirthDate);
                        fragment = PregnancyDateDialog.newInstance(c);
                    } else {
                        fragment = new PregnancyDateDialog();
                    }
                    fragment.show(getSupportFragmentManager(), "datePicker");
                    fragment.setDayListener(new PregnancyDateDialog.DateDialogListener() {

                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void onDaySet(Date date) {
                            // The setup is reloaded if the field is null before its pregnancyDate
                            // is read below.
                            if (setupCycle == null) {
                                setupCycle = PeriodHelper.getSetup();
                            }
                            // An end day earlier than the start day is rejected with a toast. The
                            // same day as the start is accepted. The save and notify steps that
                            // follow match the start-date handler.
                            if (PeriodHelper.millisToDays(date.getTime()) < PeriodHelper.millisToDays(setupCycle.pregnancyDate.getTime())) {
                                Toast toast = Toast.makeText(SettingsActivity.this, R.string.date_not_valid,
                                        Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                                return;
                            }
                            setupCycle.childbirthDate = date;
                            updateSettingsUIValues();
                            try {
                                HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
                            } catch (SQLException e) {
                                L.logE(e);
                            }
                            BusProvider.getInstance().post(new SettingChangeEvent());
                            BusProvider.getInstance().post(new PregnancyModeEvent());
                            WidgetCycleProvider.updateAllWidgets(PeriodTracker.getInstance());
                            WidgetNotesProvider.updateAllWidgets(PeriodTracker.getInstance());
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {
                        }
                    });
                }
            });

        findViewById(R.id.foreground_contaception_method).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The method dialog opens only while hormonal contraception is above zero, and
                    // starts at the stored value. For example, the switch stores 1, so the dialog
                    // opens on method 1 and its choice replaces that value.
                    if (setupCycle.hormonalContraception > 0) {
                        ContraceptionDialog dialog = new ContraceptionDialog(getContext(),
                                new ContraceptionDialog.ContraceptionDialogListener() {

                                    @Override
                                    public void onContraceptionSet(Dialog dialog, int method) {
                                        setupCycle.hormonalContraception = method;
                                        try {
                                            HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
                                        } catch (SQLException e) {
                                            L.logE(e);
                                        }
                                        BusProvider.getInstance().post(new SettingChangeEvent());
                                        updateSettingsUIValues();
                                        dialog.dismiss();
                                    }
                                }, setupCycle.hormonalContraception);
                        dialog.show();
                    }
                }
            });

        foreground_Units.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The units dialog saves the chosen value, updates only the units label (no
                    // full redraw), posts a settings change and closes.
                    UnitsDialog dialog = new UnitsDialog(getContext(), new UnitsDialog.UnitsDialogListener() {

                        @Override
                        public void onUnitsSet(Dialog dialog, int units) {
                            SettingsDataHelper.saveSettingsData("units", units);
                            if (units == 0) {
                                TextView tvUnits = (TextView) findViewById(R.id.settingsUnits_value);
                                tvUnits.setText(getString(R.string.metric));
                            } else {
                                TextView tvUnits = (TextView) findViewById(R.id.settingsUnits_value);
                                tvUnits.setText(getString(R.string.imperial));
                            }
                            BusProvider.getInstance().post(new SettingChangeEvent());
                            dialog.dismiss();
                        }
                    });
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });

            // Each reminder row opens its own editor fragment in the overlay.
            foreground_Period.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickPeriod();
                }
            });

            foreground_Ovulation.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    onClickOvulation();
                }
            });

            foreground_Contraception.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickNotifyContraception();
                }
            });

            // Average and forecast switches are linked: see onClickForecast and onClickAverage for
            // the rules between them.
            sw_average.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onClickAverage(sw_average);
                }
            });

            foreground_Average.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sw_average.setChecked(!sw_average.isChecked());
                    onClickAverage(sw_average);
                }
            });

            sw_forecast.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onClickForecast(sw_forecast);
                }
            });

            foreground_Forecast.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sw_forecast.setChecked(!sw_forecast.isChecked());
                    onClickForecast(sw_forecast);
                }
            });

            foreground_Fertile.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    onClickFertile();
                }
            });

            foreground_color_scheme.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ColorSchemeDialog dialog = new ColorSchemeDialog(getContext(),
                            new ColorSchemeDialog.ColorDialogListener() {

                                @Override
                                public void onColorSchemeSet(Dialog dialog, int colorScheme) {

                                    // After the scheme index is saved and the label redrawn,
                                    // changeToTheme applies it and the theme flag is set. onPause
                                    // reads that flag to reset the counters and finish this
                                    // activity.
                                    SettingsDataHelper.saveSettingsData("color_scheme", colorScheme);
                                    updateSettingsUIValues();
                                    LocaleController.changeToTheme(SettingsActivity.this);
                                    PeriodTracker.setThemeChange(1);
                                    dialog.dismiss();
                                }

                            });
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Maps the switch to hormonalContraception 1 or 0. Zero also disables the method row and drops
     * the cycle-length override in updateSettingsUIValues. The value is then persisted and
     * redrawn, and both widget providers are refreshed.
     */
    private void onClickContraception(Switch sw_contraception) {
        if (sw_contraception.isChecked()) {
            setupCycle.hormonalContraception = 1;
        } else {
            setupCycle.hormonalContraception = 0;
        }
        try {
            HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
        } catch (SQLException e) {
            L.logE(e);
        }
        updateSettingsUIValues();
        BusProvider.getInstance().post(new SettingChangeEvent());
        WidgetCycleProvider.updateAllWidgets(PeriodTracker.getInstance());
        WidgetNotesProvider.updateAllWidgets(PeriodTracker.getInstance());
    }

    /**
     * Turning pregnancy mode on sets the start to now and the childbirth date nine calendar months
     * later through Calendar.add on MONTH. Turning it off clears both dates. The redraw runs
     * before the save and formats both dates whenever pregnancyMode is true, and this method keeps
     * them set in that state.
     */
    private void onClickPregnancy(Switch sw_pregancy ,Switch sw_contraception) {
        if (sw_pregancy.isChecked()) {
            setupCycle.pregnancyMode = true;
            setupCycle.pregnancyDate = Calendar.getInstance().getTime();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, 9);
            setupCycle.childbirthDate = c.getTime();
        } else {
            setupCycle.pregnancyMode = false;
            setupCycle.childbirthDate = null;
            setupCycle.pregnancyDate = null;
        }
        updateSettingsUIValues();
        try {
            HelperFactory.getHelper().getSetupDAO().createOrUpdate(setupCycle);
        } catch (SQLException e) {
            L.logE(e);
        }
        BusProvider.getInstance().post(new SettingChangeEvent());
        BusProvider.getInstance().post(new PregnancyModeEvent());
        WidgetCycleProvider.updateAllWidgets(PeriodTracker.getInstance());
        WidgetNotesProvider.updateAllWidgets(PeriodTracker.getInstance());
    }

    /**
     * Opens the contraception reminder editor with the seven stored values. A stored
     * notify_contraception above zero becomes the enabled flag.
     */
    private void onClickNotifyContraception() {
        ContraceptionNotificationFragment newFragment = ContraceptionNotificationFragment.newInstance(
                SettingsDataHelper.getData("notify_contraception_type"),
                SettingsDataHelper.getData("notify_contraception")>0,
                SettingsDataHelper.getData("notify_contraception_hours"),
                SettingsDataHelper.getData("notify_contraception_minutes"),
                SettingsDataHelper.getData("notify_contraception_snooze"),
                SettingsDataHelper.getData("notify_contraception_repeat"),
                SettingsDataHelper.getData("notify_contraception_repeat_interval"));
        newFragment.setListener(new ContraceptionNotificationFragment.OnContraceptionNotificationChangeListener() {
            @Override
            public void onContraceptionNotificationChange(int type, boolean isState, int hours, int minutes,
                                                int snooze, int repeat, int repeatInt) {
                // Values go back under the keys they were read from. isState becomes 1 or 0, which
                // keeps the switch_values label index in range. Repeat is stored as the callback
                // value plus one, so a callback value of 2 is saved as 3.
                SettingsDataHelper.saveSettingsData("notify_contraception_type", type);
                SettingsDataHelper.saveSettingsData("notify_contraception", isState?1 : 0);
                SettingsDataHelper.saveSettingsData("notify_contraception_hours", hours);
                SettingsDataHelper.saveSettingsData("notify_contraception_minutes", minutes);
                SettingsDataHelper.saveSettingsData("notify_contraception_snooze", snooze);
                SettingsDataHelper.saveSettingsData("notify_contraception_repeat", repeat + 1);
                SettingsDataHelper.saveSettingsData("notify_contraception_repeat_interval", repeatInt);
                BusProvider.getInstance().post(new SettingChangeEvent());
                updateSettingsUIValues();
            }
        });
        addSettingsFragment(newFragment, R.string.setting_contraception_alert);
    }

	/**
	 * Turning forecast off also turns average off, because onClickAverage allows average only
	 * while forecast is on. Turning forecast on leaves average unchanged.
	 */
	private void onClickForecast(Switch sw_forecast) {
		if(sw_forecast.isChecked()){
			SettingsDataHelper.saveSettingsData("forecast", 1);
		} else {
			SettingsDataHelper.saveSettingsData("forecast", 0);
			SettingsDataHelper.saveSettingsData("average", 0);
		}
        BusProvider.getInstance().post(new SettingChangeEvent());
        updateSettingsUIValues();
	}

    /**
     * Average can be switched on only while forecast is enabled. Otherwise the switch is flipped
     * back and nothing is saved or posted. When it is allowed, the average cycle length is
     * recomputed before the flag is saved.
     */
    private void onClickAverage(Switch sw_average) {
        if(sw_average.isChecked()){
            L.log("SettingsDataHelper.isForecastEnabled()", SettingsDataHelper.isForecastEnabled());
            if(!SettingsDataHelper.isForecastEnabled()) {
                sw_average.setChecked(false);
                return;
            }
            PeriodHelper.updateAvgCycleLen();
            SettingsDataHelper.saveSettingsData("average", 1);
        } else {
            SettingsDataHelper.saveSettingsData("average", 0);
        }
        BusProvider.getInstance().post(new SettingChangeEvent());
        updateSettingsUIValues();
    }

    /**
     * The period, ovulation and fertile reminders share NotificationFragment and differ only in
     * key prefix and title. Each saves the enabled state as 1 or 0, plus hours, minutes and days,
     * then posts a change and redraws.
     */
    private void onClickPeriod() {
        NotificationFragment newFragment = NotificationFragment.newInstance(
                SettingsDataHelper.getData("notify_period")>0,
                SettingsDataHelper.getData("notify_period_hours"),
                SettingsDataHelper.getData("notify_period_minutes"),
                SettingsDataHelper.getData("notify_period_days"));
        newFragment.setListener(new NotificationFragment.OnNotificationSettingsChangeListener() {
            @Override
            public void onNotificationSettingChange(boolean isState, int hours, int minutes, int days) {
                SettingsDataHelper.saveSettingsData("notify_period", isState?1 : 0);
                SettingsDataHelper.saveSettingsData("notify_period_hours", hours);
                SettingsDataHelper.saveSettingsData("notify_period_minutes", minutes);
                SettingsDataHelper.saveSettingsData("notify_period_days", days);
                BusProvider.getInstance().post(new SettingChangeEvent());
                updateSettingsUIValues();
            }
        });
        addSettingsFragment(newFragment, R.string.setting_period_alert);
    }

    /**
     * Same flow as onClickPeriod, using the notify_ovulation keys.
     */
    private void onClickOvulation() {
        NotificationFragment newFragment = NotificationFragment.newInstance(
                SettingsDataHelper.getData("notify_ovulation")>0,
                SettingsDataHelper.getData("notify_ovulation_hours"),
                SettingsDataHelper.getData("notify_ovulation_minutes"),
                SettingsDataHelper.getData("notify_ovulation_days"));
        newFragment.setListener(new NotificationFragment.OnNotificationSettingsChangeListener() {
            @Override
            public void onNotificationSettingChange(boolean isState, int hours, int minutes, int days) {
                SettingsDataHelper.saveSettingsData("notify_ovulation", isState?1 : 0);
                SettingsDataHelper.saveSettingsData("notify_ovulation_hours", hours);
                SettingsDataHelper.saveSettingsData("notify_ovulation_minutes", minutes);
                SettingsDataHelper.saveSettingsData("notify_ovulation_days", days);
                BusProvider.getInstance().post(new SettingChangeEvent());
                updateSettingsUIValues();
            }
        });
        addSettingsFragment(newFragment, R.string.setting_ovulation_alert);
    }

    /**
     * Same flow as onClickPeriod, using the notify_fertile keys.
     */
    private void onClickFertile() {
        NotificationFragment newFragment = NotificationFragment.newInstance(
                SettingsDataHelper.getData("notify_fertile")>0,
                SettingsDataHelper.getData("notify_fertile_hours"),
                SettingsDataHelper.getData("notify_fertile_minutes"),
                SettingsDataHelper.getData("notify_fertile_days"));
        newFragment.setListener(new NotificationFragment.OnNotificationSettingsChangeListener() {
            @Override
            public void onNotificationSettingChange(boolean isState, int hours, int minutes, int days) {
                SettingsDataHelper.saveSettingsData("notify_fertile", isState?1 : 0);
                SettingsDataHelper.saveSettingsData("notify_fertile_hours", hours);
                SettingsDataHelper.saveSettingsData("notify_fertile_minutes", minutes);
                SettingsDataHelper.saveSettingsData("notify_fertile_days", days);
                BusProvider.getInstance().post(new SettingChangeEvent());
                updateSettingsUIValues();
            }
        });
        addSettingsFragment(newFragment, R.string.setting_fertile_alert);
        BusProvider.getInstance().post(new SettingChangeEvent());
        updateSettingsUIValues();
    }

    /**
     * Makes the language row open a SettingsList of the given string array in the overlay, with
     * the title passed in. The handler passed in applies and saves the choice.
     */
    public void initSettingsGeneral(final int arrayId, final int titleString,
										final SimpleSettingsList.CustomItemClick customItemClick){

        View foreground_Language = findViewById(R.id.foreground_Language);
        TextView tvSettingsLanguage_value = (TextView) findViewById(R.id.settingsLanguage_value);

        foreground_Language.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addSettingsFragment(SettingsList.newInstance(arrayId, customItemClick), titleString);
            }
        });
    }

    /**
     * Redraws without reloading, so in-memory edits to setupCycle are shown as they stand.
     */
    public void updateSettingsUIValues() {
        updateSettingsUIValues(false);
    }

    /**
     * Fills every settings label and switch from setupCycle and SettingsDataHelper. Stored
     * integers serve as indexes into string arrays, so they must stay in range: 0 or 1 for switch
     * values, and a valid language and colour-scheme index.
     */
    public void updateSettingsUIValues(boolean isReloadSetup) {
        if(isReloadSetup) {
            setupCycle = PeriodHelper.getSetup();
            L.log("updateSettingsUIValues", setupCycle);
        }

        // The average cycle length is recomputed before getCycleLen reads it below.
        PeriodHelper.updateAvgCycleLen();
        setStringValueIntoTextView(R.id.settingsLanguage_value, getResources().getStringArray(R.array.language)[SettingsDataHelper.getData("Language")]);

        int fertileStart, fertileEnd;
        // The fertile-window check uses the stored cycle length, or CYCLE_LEN_WITH_CONTRACEPTION
        // while hormonal contraception is on. With more than two counted periods the fault comes
        // from SettingsDataHelper, otherwise from the setup. For example, length 28 and fault 2
        // give start 26 minus FERTILE_START_OFFSET and end 30 minus FERTILE_END_OFFSET.
        int avgCycleLengthCP = SettingsDataHelper.getCycleLen();
        if(setupCycle.hormonalContraception > 0) {
            avgCycleLengthCP = PeriodHelper.CYCLE_LEN_WITH_CONTRACEPTION;
        }
        if( SettingsDataHelper.getCountPeriodForSettings() > 2 ) {
            fertileStart = (int) Math.round(avgCycleLengthCP - SettingsDataHelper.getCycleFault() - PeriodHelper.FERTILE_START_OFFSET);
            fertileEnd = (int) Math.round(avgCycleLengthCP + SettingsDataHelper.getCycleFault()- PeriodHelper.FERTILE_END_OFFSET);
        } else {
            fertileStart = (int) Math.round(avgCycleLengthCP - setupCycle.cycleFault - PeriodHelper.FERTILE_START_OFFSET);
            fertileEnd = (int) Math.round(avgCycleLengthCP + setupCycle.cycleFault - PeriodHelper.FERTILE_END_OFFSET);
        }
        L.log("FERTILE", "fertileStart = " + fertileStart);
        L.log("FERTILE", "fertileEnd = " + fertileEnd);
        L.log("SettingsDataHelper.getCountPeriodForSettings()", SettingsDataHelper.getCountPeriodForSettings());
        // && binds tighter than ||, so the stored average label shows when both bounds are
        // positive or when forecast is off alone. Otherwise the avg_off text replaces it.
        if(fertileStart > 0 && fertileEnd > 0 || !SettingsDataHelper.isForecastEnabled()){
            setStringValueIntoTextView(R.id.settingsAverage_value, getResources().getStringArray(R.array.switch_values)[SettingsDataHelper.getSharedSettings().getInt("average", 0)]);
        } else {
            setStringValueIntoTextView(R.id.settingsAverage_value, getResources().getString(R.string.avg_off));
        }
        // The average label greys out while forecast is off, matching the rule in onClickAverage.
        setTextColorTextView(R.id.settingsAverage, SettingsDataHelper.isForecastEnabled());
        setCheckedSwitch(R.id.sw_average, SettingsDataHelper.isAverageEnabled());
        setStringValueIntoTextView(R.id.settingsForecast_value, getResources().getStringArray(R.array.switch_values)[SettingsDataHelper.getSharedSettings().getInt("forecast", 0)]);
        setCheckedSwitch(R.id.sw_forecast, SettingsDataHelper.isForecastEnabled());
        setStringValueIntoTextView(R.id.settingsContraception_value, getResources().getStringArray(R.array.switch_values)[SettingsDataHelper.getSharedSettings().getInt("notify_contraception",0)]);
        setStringValueIntoTextView(R.id.settingsFertile_value, getResources().getStringArray(R.array.switch_values)[SettingsDataHelper.getSharedSettings().getInt("notify_fertile",0)]);
        setStringValueIntoTextView(R.id.settingsOvulation_value, getResources().getStringArray(R.array.switch_values)[SettingsDataHelper.getSharedSettings().getInt("notify_ovulation",0)]);
        setStringValueIntoTextView(R.id.settingsPeriod_value, getResources().getStringArray(R.array.switch_values)[SettingsDataHelper.getSharedSettings().getInt("notify_period",0)]);
        setStringValueIntoTextView(R.id.settingsPeriod_length_value, LocaleController.getLocaleDays(setupCycle.periodLength));
        // Shows the cycle length in days, then the fault word, then the localized fault day count.
        setStringValueIntoTextView(R.id.settingsCycle_length_value, setupCycle.cycleLength + " " + getString(R.string.fault) + " " + LocaleController.getLocaleDays(setupCycle.cycleFault));
        setStringValueIntoTextView(R.id.settingsPregancy_value, getResources().getStringArray(R.array.switch_values)[setupCycle.getIntPregnancyMode()]);

        setCheckedSwitch(R.id.sw_pregancy, setupCycle.pregnancyMode);

        setTextColorTextView(R.id.settings_start_pregnancy, setupCycle.pregnancyMode);
        // Both pregnancy date rows are greyed and made non-clickable outside pregnancy mode.
        setEnabledView(R.id.foreground_start_pregnancy, setupCycle.pregnancyMode);

        setTextColorTextView(R.id.settings_end_pregnancy, setupCycle.pregnancyMode);
        setEnabledView(R.id.foreground_end_pregnancy, setupCycle.pregnancyMode);

        // Dates are formatted only in pregnancy mode, where onClickPregnancy has set both.
        // Otherwise both labels are emptied.
        if (setupCycle.pregnancyMode) {
            setStringValueIntoTextView(R.id.settings_start_pregnancy_value, LightConvertor.newSimpleDateFormat()
                    .format(setupCycle.pregnancyDate));
            setStringValueIntoTextView(R.id.settings_end_pregnancy_value, LightConvertor.newSimpleDateFormat().format(
                    setupCycle.childbirthDate));
        } else {
            setStringValueIntoTextView(R.id.settings_start_pregnancy_value, "");
            setStringValueIntoTextView(R.id.settings_end_pregnancy_value, "");
        }

        // The switch, the on/off label and the method row's colour and clickability all follow
        // hormonalContraception being above zero.
        setCheckedSwitch(R.id.sw_hormonal_contraception, setupCycle.hormonalContraception > 0);
        if(setupCycle.hormonalContraception > 0){
            setStringValueIntoTextView(R.id.settingsHormonal_conraception_value, getResources().getStringArray(R.array.switch_values)[1]);
        } else {
            setStringValueIntoTextView(R.id.settingsHormonal_conraception_value, getResources().getStringArray(R.array.switch_values)[0]);
        }
        setStringValueIntoTextView(R.id.settingsContaception_method_value, setupCycle.getContraceptionMethod());
        setTextColorTextView(R.id.settingsContaception_method, setupCycle.hormonalContraception > 0);
        setEnabledView(R.id.foreground_contaception_method, setupCycle.hormonalContraception > 0? true : false);

        setStringValueIntoTextView(R.id.settings_color_scheme_value, getResources().getStringArray(R.array.colors)[SettingsDataHelper.getColorScheme()]);
    }

    /**
     * Replaces whatever fragment the overlay holds and records the transaction on the back stack,
     * so Back pops it and onBackPressed hides the overlay.
     */
    private void addSettingsFragment(Fragment fragment, int titleId) {
    	fragmentLayout.setVisibility(View.VISIBLE);
    	getSupportFragmentManager().beginTransaction().replace(R.id.fragmentLayout, fragment).addToBackStack(null).commit();
    	setTitle(titleId);
	}

    @Override
    protected void onDestroy() {
        // With a signed-in user and an existing setup, updateUserSetup is called before the
        // activity is destroyed.
        if (!PeriodTracker.getCurrentUser().isEmpty()) {
            if(PeriodHelper.getSetup() != null) {
                HelperFactory.getAzureHelper().updateUserSetup();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Before the superclass pops the back stack, the locale is reapplied, the overlay hidden
        // and the main title restored.
        configController.onResume();
        fragmentLayout.setVisibility(View.GONE);
        setTitle(R.string.settings);
        super.onBackPressed();
    }

    /**
     * Starts a sign-in for the provider row that was tapped, chosen by view id. Without a network
     * only a toast appears. Otherwise the spinner opens before the provider branch, and the
     * social-change flag is raised afterwards for every provider.
     */
    @Override
    public void onClick(View v) {
        if (!Utils.isNetworkAvailable()) {
            showToast(R.string.inet_off, Toast.LENGTH_LONG);
            return;
        }
        final int id = v.getId();
        progressDialog.show();
        if (id == R.id.facebook_connect) {
            // Logging out first ends any current SDK session before the read-permission login. The
            // result returns through onActivityResult to the callback registered in onCreate.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        } else if (id == R.id.twitter_connect) {
            // WebView session cookies and the active Twitter session are cleared before
            // authorizing, so authorization starts without the previous session.
            CookieSyncManager.createInstance(SettingsActivity.this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            Twitter.getSessionManager().clearActiveSession();
            Twitter.logOut();
            mTwitterClient.authorize(SettingsActivity.this, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    // Same linking pattern as changeFacebookUser, with provider value 0. The
                    // numeric user id is turned into a string for idTw.
                    final User tempUser = new User();
                    tempUser.merge(PeriodTracker.getCurrentUser());
                    tempUser.idTw = result.data.getUserId() + "";
                    tempUser.nameTw = result.data.getUserName();
                    tempUser.tokenTw = result.data.getAuthToken().token;
                    HelperFactory.getAzureHelper().createOrGetUser(tempUser, 0, new Runnable() {
                        @Override
                        public void run() {
                            if (!tempUser.isEmpty()) {
                                PeriodTracker.setCurrentUser(tempUser);
                                HelperFactory.getAzureHelper().updateUser();
                                Utils.cacheUser(tempUser.id);
                                if (PeriodTracker.getCurrentUser().setupId != null) {
                                    HelperFactory.getAzureHelper().restoreSetup(new Runnable() {

                                        @Override
                                        public void run() {
                                            BusProvider.getInstance().post(new SettingChangeEvent());
                                            initSettingsUser();
                                            progressDialog.dismiss();
                                        }
                                    });
                                } else {
                                    initSettingsUser();
                                    progressDialog.dismiss();
                                }
                            } else {
                                WarnSocialDialog dialog = new WarnSocialDialog(getContext(),
                                        new WarnSocialDialog.SocialDialogListener() {
                                            @Override
                                            public void onResult(Dialog dialog) {
                                                // On confirm the Twitter fields are set again on a
                                                // fresh merge with updateSocial 0, and the spinner
                                                // stays open until updateUser finishes.
                                                tempUser.merge(PeriodTracker.getCurrentUser());
                                                tempUser.idTw = result.data.getUserId() + "";
                                                tempUser.nameTw = result.data.getUserName();
                                                tempUser.tokenTw = result.data.getAuthToken().token;
                                                tempUser.updateSocial = 0;
                                                progressDialog.show();
                                                HelperFactory.getAzureHelper().updateUser(tempUser, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PeriodTracker.setCurrentUser(tempUser);
                                                        initSettingsUser();
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                            }
                                        });
                                dialog.show();
                                dialog.setCanceledOnTouchOutside(true);
                                progressDialog.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void failure(TwitterException e) {
                    progressDialog.dismiss();
                    L.logE(e);
                }
            });
        } else if (id == R.id.google_connect) {
            // Without Play services a toast appears and the spinner closes. A connected client
            // clears its default account and reconnects; an unconnected one connects. Either way
            // the outcome arrives in onConnected or onConnectionFailed.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext())
                    == ConnectionResult.SUCCESS) {
                if (mPlusClient.isConnected()) {
                    mPlusClient.clearDefaultAccountAndReconnect();
                } else {
                    mPlusClient.connect();
                }
            } else {
                showToast("Google Play services is missing", Toast.LENGTH_LONG);
                progressDialog.dismiss();
            }
        }
        PeriodTracker.setIsSocialChange(true);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Reads the signed-in person from the connected client. A null person ends the flow with
        // an error toast and a closed spinner.
        final Person person = Plus.PeopleApi.getCurrentPerson(mPlusClient);
        if (person == null) {
            showToast(R.string.google_plus_error, Toast.LENGTH_LONG);
            progressDialog.dismiss();
            return;
        }
        final User tempUser = new User();
        tempUser.merge(PeriodTracker.getCurrentUser());
        tempUser.idGp = person.getId();
        tempUser.nameGp = person.getDisplayName();
        // The profile URL is stored in tokenGp. initSettingsUser treats Google as connected only
        // when both tokenGp and idGp are set.
        tempUser.tokenGp = person.getUrl();
        // Same linking pattern as the other providers, with provider value 2 and updateSocial 2 on
        // confirmed linking.
        HelperFactory.getAzureHelper().createOrGetUser(tempUser, 2, new Runnable() {
            @Override
            public void run() {
                if (!tempUser.isEmpty()) {
                    PeriodTracker.setCurrentUser(tempUser);
                    HelperFactory.getAzureHelper().updateUser();
                    Utils.cacheUser(tempUser.id);
                    if (PeriodTracker.getCurrentUser().setupId != null) {
                        HelperFactory.getAzureHelper().restoreSetup(new Runnable() {

                            @Override
                            public void run() {
                                BusProvider.getInstance().post(new SettingChangeEvent());
                                initSettingsUser();
                                progressDialog.dismiss();
                            }
                        });
                    } else {
                        initSettingsUser();
                        progressDialog.dismiss();
                    }
                } else {
                    WarnSocialDialog dialog = new WarnSocialDialog(getContext(),
                            new WarnSocialDialog.SocialDialogListener() {
                                @Override
                                public void onResult(Dialog dialog) {
                                    tempUser.merge(PeriodTracker.getCurrentUser());
                                    tempUser.idGp = person.getId();
                                    tempUser.nameGp = person.getDisplayName();
                                    tempUser.tokenGp = person.getUrl();
                                    tempUser.updateSocial = 2;
                                    progressDialog.show();
                                    HelperFactory.getAzureHelper().updateUser(tempUser, new Runnable() {
                                        @Override
                                        public void run() {
                                            PeriodTracker.setCurrentUser(tempUser);
                                            initSettingsUser();
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(true);
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A resolvable failure starts the resolution UI under REQUEST_CODE_RESOLVE_ERR. If that
        // intent cannot be sent, the client tries to connect again. Without a resolution the
        // spinner closes.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                mPlusClient.connect();
            }
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first. The checks that follow are separate ifs, so each result
        // reaches every handler whose request code matches.
        super.onActivityResult(requestCode, resultCode, data);
        L.log("requestCode", requestCode);
        if (requestCode == FACEBOOK_REQUEST_CODE) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // A successful resolution reconnects the client, leading to onConnected. A cancelled one
        // closes the spinner.
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
            mPlusClient.connect();
        }
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_CANCELED) {
            progressDialog.dismiss();
        }
        if (requestCode == RC_REQUEST) {
            // Pass on the activity result to the helper for handling
            PeriodTracker.getIabHelper().handleActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == REQUEST_CODE_TWITTER) {
            mTwitterClient.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Returns the activity itself. Anonymous listeners use it for dialog contexts, where this
     * would refer to the listener.
     */
    public Context getContext() {
        return this;
    }
}
