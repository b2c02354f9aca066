package com.ik.ovu;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ik.ovu.database.AzureHelper;
import com.ik.ovu.database.DatabaseHelper;
import com.ik.ovu.database.HelperFactory;
import com.ik.ovu.objects.Days;
import com.ik.ovu.objects.SetupCycle;
import com.ik.ovu.objects.User;
import com.ik.ovu.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import mobilebackend.MobileBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the account jobs rest on: when a user counts as empty, what resetHelper copies
 * between the local and the account database, and how a looked-up user is filled or cleared in
 * place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPeriodTracker.class)
public class AccountRulesTest {

    private PeriodTracker app;

    @Before
    public void setUp() {
        app = (PeriodTracker) RuntimeEnvironment.getApplication();
        PeriodHelper.resetSetup();
        PeriodTracker.setCurrentUser(new User());
    }

    private static void save(int dateNow, String note, int cycleLength) throws Exception {
        Days day = new Days();
        day.dateNow = dateNow;
        day.note = note;
        HelperFactory.getHelper().getDaysDAO().createOrUpdate(day);
        if (cycleLength > 0) {
            SetupCycle setup = new SetupCycle();
            setup.lastPeriodStart = new Date(1700000000000L);
            setup.cycleLength = cycleLength;
            HelperFactory.getHelper().getSetupDAO().createOrUpdate(setup);
        }
    }

    @Test
    public void userIsEmptyWithoutIdEmailSocialIdOrSetup() {
        User user = new User();
        assertTrue(user.isEmpty());
        user.id = "undefined";
        user.tokenFb = "token";
        user.nameTw = "name";
        user.password = "hash";
        assertTrue(user.isEmpty());
        String[] keys = {"id", "email", "idFb", "idTw", "idGp", "setupId"};
        for (String key : keys) {
            User one = new User();
            switch (key) {
                case "id": one.id = "u1"; break;
                case "email": one.email = "ann@example.com"; break;
                case "idFb": one.idFb = "1"; break;
                case "idTw": one.idTw = "2"; break;
                case "idGp": one.idGp = "3"; break;
                default: one.setupId = "s1"; break;
            }
            assertFalse(key, one.isEmpty());
        }
    }

    @Test
    public void resetHelperCopiesBetweenTheLocalAndTheAccountDatabase() throws Exception {
        // Local data: day 100 and cycle 28. The account database holds a stale day 200.
        save(100, "local", 28);
        DatabaseHelper local = HelperFactory.getHelper();
        Utils.cacheUser("u1");
        HelperFactory.resetHelper();
        DatabaseHelper account = HelperFactory.getHelper();
        save(200, "stale", 0);
        Utils.cacheUser("undefined");
        HelperFactory.resetHelper();
        assertSame(local, HelperFactory.getHelper());

        // Login: the account database is emptied and takes the local data.
        Utils.cacheUser("u1");
        HelperFactory.resetHelper();
        assertSame(account, HelperFactory.getHelper());
        assertEquals(1, account.getDaysDAO().getAllDays().size());
        assertEquals("local", account.getDaysDAO().getDay(100).note);
        assertEquals(28, account.getSetupDAO().getFirstPeriod().cycleLength);

        // A login with the id already stored (connecting a social account) keeps the account data.
        save(300, "account", 0);
        User same = new User();
        same.id = "u1";
        PeriodTracker.setCurrentUser(same);
        assertNotNull(account.getDaysDAO().getDay(300));

        // Logout: the local database keeps its own data while it has a setup ...
        Utils.cacheUser("undefined");
        HelperFactory.resetHelper();
        assertSame(local, HelperFactory.getHelper());
        assertNull(local.getDaysDAO().getDay(300));

        // ... and takes the account data when it has none.
        local.clearDaysTable();
        local.getSetupDAO().delete(local.getSetupDAO().getAllPeriod());
        Utils.cacheUser("u1");
        HelperFactory.resetHelper();
        save(300, "account", 30);
        Utils.cacheUser("undefined");
        HelperFactory.resetHelper();
        assertEquals("account", local.getDaysDAO().getDay(300).note);
        assertEquals(30, local.getSetupDAO().getFirstPeriod().cycleLength);
    }

    @Test
    public void lookedUpUserIsFilledOrClearedInPlace() throws Exception {
        MobileBackend backend = new MobileBackend(app);
        JsonObject ann = new JsonObject();
        ann.addProperty("email", "ann@example.com");
        ann.addProperty("password", Utils.md5("secret1"));
        ann.addProperty("id_fb", "fb1");
        ann.addProperty("setup_id", "s1");
        String annId = backend.insert(MobileBackend.USERS, ann).get("id").getAsString();
        AzureHelper azure = HelperFactory.getAzureHelper();
        Runnable none = new Runnable() {
            @Override
            public void run() {
            }
        };

        // A wrong password clears everything the user carried.
        User user = new User();
        user.email = "ann@example.com";
        user.password = Utils.md5("wrong1");
        user.nameGp = "left over";
        user.updateSocial = 2;
        azure.getUserByEmail(user, false, none);
        AccountJobsTest.settle();
        assertTrue(user.isEmpty());
        assertNull(user.nameGp);
        assertEquals(-1, user.updateSocial);

        // The right password, or recovery without one, fills in the whole account.
        user.email = "ann@example.com";
        user.password = Utils.md5("secret1");
        azure.getUserByEmail(user, false, none);
        AccountJobsTest.settle();
        assertEquals(annId, user.id);
        assertEquals("fb1", user.idFb);
        assertEquals("s1", user.setupId);
        User recovery = new User();
        recovery.email = "ann@example.com";
        azure.getUserByEmail(recovery, true, none);
        AccountJobsTest.settle();
        assertEquals(annId, recovery.id);

        // A social login without an id takes the owner's account with the new name and token.
        User social = new User();
        social.idFb = "fb1";
        social.nameFb = "Ann New";
        social.tokenFb = "t2";
        azure.createOrGetUser(social, 1, none);
        AccountJobsTest.settle();
        assertEquals(annId, social.id);
        assertEquals("ann@example.com", social.email);
        assertEquals("Ann New", backend.lookup(MobileBackend.USERS, annId).get("name_fb").getAsString());

        // Another account adding Ann's Facebook account is cleared, and Ann keeps it.
        User bob = new User();
        bob.id = "bob";
        bob.email = "bob@example.com";
        bob.idFb = "fb1";
        azure.createOrGetUser(bob, 1, none);
        AccountJobsTest.settle();
        assertTrue(bob.isEmpty());
        assertEquals("fb1", backend.lookup(MobileBackend.USERS, annId).get("id_fb").getAsString());

        // At a start only the id is known: the rest comes from the backend.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("uid", annId).commit();
        PeriodTracker.setCurrentUser(new User());
        app.onCreate();
        AccountJobsTest.settle();
        assertEquals("ann@example.com", PeriodTracker.getCurrentUser().email);
        assertEquals("s1", PeriodTracker.getCurrentUser().setupId);
    }
}
