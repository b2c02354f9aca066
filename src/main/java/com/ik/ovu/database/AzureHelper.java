package com.ik.ovu.database;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ik.ovu.PeriodHelper;
import com.ik.ovu.PeriodTracker;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.DaysAsure;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.User;
import com.ik.ovu.objects.UserSetup;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobilebackend.MobileBackend;

/**
 * The app's client of its mobile backend, which holds the user accounts, each user's cycle setup
 * (with all settings as JSON) and each day. Records are sent as the Gson form of User, UserSetup
 * and DaysAsure. The backend calls run one after another on AsyncTask's serial executor; the
 * callbacks run on the main thread, also when the call failed. A User passed in is filled in
 * place, or cleared when the lookup finds no matching user.
 */
public class AzureHelper {

    public interface AsyncCallback {
        void onResult(boolean isSuccess);
    }

    private static final String TAG = AzureHelper.class.getName();

    /**
     * The id, name and token keys of each social code: 0 Twitter, 1 Facebook, 2 Google.
     */
    private static final String[][] SOCIAL_KEYS = {
            {User.USER_ID_TW, User.USER_NAME_TW, User.USER_TOKEN_TW},
            {User.USER_ID_FB, User.USER_NAME_FB, User.USER_TOKEN_FB},
            {User.USER_ID_GP, User.USER_NAME_GP, User.USER_TOKEN_GP},
    };

    private final MobileBackend backend;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    public AzureHelper(Context context) {
        backend = new MobileBackend(context.getApplicationContext());
    }

    /**
     * One backend call: work() runs on the serial background executor, then finish() on the main
     * thread, also when work() threw (ok is then false).
     */
    private abstract class BackendCall implements Runnable {
        boolean ok;

        abstract void work();

        void finish() {
        }

        @Override
        public void run() {
            try {
                work();
                ok = true;
            } catch (Exception e) {
                L.logE(TAG, "backend call failed", e);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    private void call(BackendCall backendCall) {
        AsyncTask.SERIAL_EXECUTOR.execute(backendCall);
    }

    /**
     * Finds the user with user.email. Unless recovery is true, user.password (the stored hash)
     * must match too. Found: the user is filled in; otherwise cleared. Then done.
     */
    public void getUserByEmail(final User user, final boolean recovery, final Runnable done) {
        final String email = user.email;
        final String password = user.password;
        call(new BackendCall() {
            JsonObject found;

            @Override
            void work() {
                List<JsonObject> users = backend.read(MobileBackend.USERS, new String[]{User.USER_EMAIL}, new String[]{email});
                if (!users.isEmpty()) {
                    JsonObject stored = users.get(0);
                    if (recovery || (password != null && password.equals(getString(stored, User.USER_PASSWORD)))) {
                        found = stored;
                    }
                }
            }

            @Override
            void finish() {
                fill(user, found);
                done.run();
            }
        });
    }

    /**
     * Fills the user in place with the stored account of its id, when there is one. A restart
     * keeps only the id, so this brings back the e-mail, social accounts and setup id.
     */
    public void getUserById(final User user) {
        final String userId = user.id;
        call(new BackendCall() {
            JsonObject found;

            @Override
            void work() {
                found = backend.lookup(MobileBackend.USERS, userId);
            }

            @Override
            void finish() {
                if (found != null && userId.equals(user.id)) fill(user, found);
            }
        });
    }

    /**
     * Creates the user from its e-mail and password and fills in the new id. When the address is
     * already registered the user is cleared instead. Then done.
     */
    public void insertNewUser(final User user, final Runnable done) {
        final JsonObject item = toJson(user);
        final String email = user.email;
        call(new BackendCall() {
            JsonObject stored;

            @Override
            void work() {
                if (backend.read(MobileBackend.USERS, new String[]{User.USER_EMAIL}, new String[]{email}).isEmpty()) {
                    stored = backend.insert(MobileBackend.USERS, item);
                }
            }

            @Override
            void finish() {
                fill(user, stored);
                done.run();
            }
        });
    }

    /**
     * Signs in with the social account of the given code (0 Twitter, 1 Facebook, 2 Google) that
     * the user carries. A user without an id gets the account that owns it, with the new name and
     * token, or a new account. A user with an id adds the social account to its own, unless it
     * belongs to another account: then the user is cleared. The user is filled in place, then
     * done runs.
     */
    public void createOrGetUser(final User user, final int social, final Runnable done) {
        final JsonObject item = toJson(user);
        final String userId = hasId(user) ? user.id : null;
        if (userId == null) item.remove(User.USER_ID);
        final String[] keys = SOCIAL_KEYS[social];
        call(new BackendCall() {
            JsonObject result;

            @Override
            void work() {
                List<JsonObject> owners = backend.read(MobileBackend.USERS, new String[]{keys[0]}, new String[]{getString(item, keys[0])});
                JsonObject owner = owners.isEmpty() ? null : owners.get(0);
                if (userId != null) {
                    if (owner == null || userId.equals(getString(owner, User.USER_ID))) {
                        backend.update(MobileBackend.USERS, item);
                        result = item;
                    }
                } else if (owner != null) {
                    for (String key : keys) {
                        owner.remove(key);
                        if (item.has(key)) owner.add(key, item.get(key));
                    }
                    backend.update(MobileBackend.USERS, owner);
                    result = owner;
                } else {
                    result = backend.insert(MobileBackend.USERS, item);
                }
            }

            @Override
            void finish() {
                fill(user, result);
                done.run();
            }
        });
    }

    /**
     * Sends the current user.
     */
    public void updateUser() {
        updateUser(PeriodTracker.getCurrentUser(), null);
    }

    /**
     * Sends the current user, then done.
     */
    public void updateUser(Runnable done) {
        updateUser(PeriodTracker.getCurrentUser(), done);
    }

    /**
     * Replaces the stored user with the same id by this one, then done (if any). updateSocial
     * 0/1/2 moves that social account to this user; an empty password asks for a new one by mail.
     */
    public void updateUser(User user, final Runnable done) {
        final JsonObject item = toJson(user);
        final boolean hasId = hasId(user);
        call(new BackendCall() {
            @Override
            void work() {
                if (hasId) backend.update(MobileBackend.USERS, item);
            }

            @Override
            void finish() {
                if (done != null) done.run();
            }
        });
    }

    /**
     * Stores the first setup of the current user and makes it the user's setup. The id is made
     * here, so the user carries it before any later update of the user is sent.
     */
    public void insertNewSetup(UserSetup userSetup) {
        User user = PeriodTracker.getCurrentUser();
        final String userId = user.id;
        userSetup.id = UUID.randomUUID().toString();
        user.setupId = userSetup.id;
        final JsonObject item = toJson(userSetup);
        call(new BackendCall() {
            @Override
            void work() {
                backend.insert(MobileBackend.SETUPS, item);
                linkSetup(userId, getString(item, UserSetup.SETUP_ID));
            }
        });
    }

    /**
     * Sends PeriodHelper.getSetup(), with the current settings, as the current user's setup. A
     * user whose setup id is not known here takes the one stored with the account, or a new one.
     */
    public void updateUserSetup() {
        final User user = PeriodTracker.getCurrentUser();
        SetupCycle setupCycle = PeriodHelper.getSetup();
        if (!hasId(user) || setupCycle == null) return;
        final String userId = user.id;
        final String knownSetupId = user.setupId;
        final JsonObject item = toJson(new UserSetup(setupCycle));
        call(new BackendCall() {
            String setupId;

            @Override
            void work() {
                String id = knownSetupId;
                if (id == null) {
                    JsonObject stored = backend.lookup(MobileBackend.USERS, userId);
                    if (stored != null) id = getString(stored, User.USER_SETUP_ID);
                }
                if (id != null) {
                    item.addProperty(UserSetup.SETUP_ID, id);
                    backend.update(MobileBackend.SETUPS, item);
                } else {
                    id = getString(backend.insert(MobileBackend.SETUPS, item), UserSetup.SETUP_ID);
                    linkSetup(userId, id);
                }
                setupId = id;
            }

            @Override
            void finish() {
                if (userId.equals(user.id) && user.setupId == null && setupId != null) user.setupId = setupId;
            }
        });
    }

    /**
     * Sends one day of the current user. Returns at once and never throws; does nothing while no
     * user is logged in.
     */
    public void updateDay(Days day) {
        try {
            User user = PeriodTracker.getCurrentUser();
            if (!hasId(user)) return;
            final String userId = user.id;
            final String dateNow = String.valueOf(day.dateNow);
            final JsonObject item = toJson(new DaysAsure(day));
            call(new BackendCall() {
                @Override
                void work() {
                    List<JsonObject> stored = backend.read(MobileBackend.DAYS,
                            new String[]{DaysAsure.DAY_USER_ID, DaysAsure.DAY_DATE_NOW}, new String[]{userId, dateNow});
                    if (stored.isEmpty()) {
                        backend.insert(MobileBackend.DAYS, item);
                    } else {
                        item.add(DaysAsure.DAY_ID, stored.get(0).get(DaysAsure.DAY_ID));
                        backend.update(MobileBackend.DAYS, item);
                    }
                }
            });
        } catch (Exception e) {
            L.logE(TAG, "updateDay", e);
        }
    }

    /**
     * Brings the current user's setup (with its settings) and days from the backend into the
     * current local database, then done.
     */
    public void restoreSetup(final Runnable done) {
        final String setupId = PeriodTracker.getCurrentUser().setupId;
        final String userId = PeriodTracker.getCurrentUser().id;
        call(new BackendCall() {
            UserSetup userSetup;
            List<DaysAsure> days = new ArrayList<>();

            @Override
            void work() {
                if (setupId != null) {
                    JsonObject stored = backend.lookup(MobileBackend.SETUPS, setupId);
                    if (stored != null) userSetup = gson.fromJson(stored, UserSetup.class);
                }
                if (userId != null) {
                    for (JsonObject stored : backend.read(MobileBackend.DAYS, new String[]{DaysAsure.DAY_USER_ID}, new String[]{userId})) {
                        days.add(gson.fromJson(stored, DaysAsure.class));
                    }
                }
            }

            @Override
            void finish() {
                if (ok) {
                    try {
                        restoreLocal(userSetup, days);
                    } catch (SQLException e) {
                        L.logE(e);
                    }
                }
                done.run();
            }
        });
    }

    /**
     * Deletes all data held by the backend, then reports whether that worked.
     */
    public void deleteTestInfo(final AsyncCallback callback) {
        call(new BackendCall() {
            @Override
            void work() {
                backend.deleteAll();
            }

            @Override
            void finish() {
                callback.onResult(ok);
            }
        });
    }

    private void restoreLocal(UserSetup userSetup, List<DaysAsure> remoteDays) throws SQLException {
        if (userSetup != null) {
            SetupCycleDAO setupDAO = HelperFactory.getHelper().getSetupDAO();
            SetupCycle setupCycle = setupDAO.getFirstPeriod();
            if (setupCycle == null) setupCycle = new SetupCycle();
            copySetup(userSetup, setupCycle);
            setupDAO.createOrUpdateWithoutAzure(setupCycle);
            // The screens hold the cached setup object, so it takes the same values.
            copySetup(userSetup, PeriodHelper.getSetup());
            SettingsDataHelper.fromJson(userSetup.settings);
        }
        DaysDAO daysDAO = HelperFactory.getHelper().getDaysDAO();
        List<Days> days = new ArrayList<>();
        for (DaysAsure daysAsure : remoteDays) {
            Days day = daysDAO.getDay(daysAsure.dateNow);
            if (day == null) day = new Days();
            day.merge(daysAsure);
            days.add(day);
        }
        daysDAO.createOrUpdateWithoutAzure(days);
    }

    private static void copySetup(UserSetup userSetup, SetupCycle setupCycle) {
        setupCycle.lastPeriodStart = userSetup.lastPeriodStart;
        setupCycle.lastPeriodUser = userSetup.lastPeriodUser;
        setupCycle.cycleLength = userSetup.cycleLength;
        setupCycle.cycleFault = userSetup.cycleFault;
        setupCycle.periodLength = userSetup.periodLength;
        setupCycle.hormonalContraception = userSetup.hormonalContraception;
        setupCycle.pregnancyMode = userSetup.pregnancyMode;
        setupCycle.pregnancyDate = userSetup.pregnancyDate;
        setupCycle.childbirthDate = userSetup.childbirthDate;
        setupCycle.pin = userSetup.pin;
        setupCycle.email = userSetup.email;
    }

    /**
     * Adds the setup id to the stored user with this id.
     */
    private void linkSetup(String userId, String setupId) {
        JsonObject stored = backend.lookup(MobileBackend.USERS, userId);
        if (stored != null) {
            stored.addProperty(User.USER_SETUP_ID, setupId);
            backend.update(MobileBackend.USERS, stored);
        }
    }

    private void fill(User user, JsonObject stored) {
        if (stored != null) user.merge(gson.fromJson(stored, User.class));
        else user.clear();
    }

    private JsonObject toJson(Object record) {
        return gson.toJsonTree(record).getAsJsonObject();
    }

    private static String getString(JsonObject item, String key) {
        JsonElement value = item.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * As in User.isEmpty, the id "undefined" counts as none.
     */
    private static boolean hasId(User user) {
        return user.id != null && !user.id.equals("undefined");
    }
}
