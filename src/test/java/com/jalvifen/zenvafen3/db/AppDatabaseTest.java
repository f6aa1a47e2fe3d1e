/*
 * Runs AppDatabase's Room DAOs on a worker thread with the Robolectric application as context. It
 * stores SMS, call logs, unread states, pedometer days, a geolocation and an ad report, and checks
 * a query on each. It then checks that clearing one serial drops that watch's rows but keeps the
 * location cache.
 */
package com.jalvifen.zenvafen3.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.calllog.dao.WatchSmsDao;
import com.jalvifen.zenvafen3.ads.AdsReport;
import com.jalvifen.zenvafen3.entity.GeoLocation;
import com.jalvifen.zenvafen3.entity.PedometerDataDay;
import com.jalvifen.zenvafen3.entity.WatchCallLog;
import com.jalvifen.zenvafen3.entity.WatchCallUnReadState;
import com.jalvifen.zenvafen3.entity.WatchSMS;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The watch's SMS, calls and steps, the address cache and the ad reports are kept in AppData.db. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDatabaseTest {

    @Test
    public void daosStoreAndQueryRows() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Room refuses queries on the main thread, so the DAOs run on a worker like in the app.
        Executors.newSingleThreadExecutor().submit(() -> {
            AppDatabase db = AppDatabase.Companion.getDatabase(context);

            WatchSmsDao sms = db.getWatchSmsDao();
            sms.insertAll(Arrays.asList(
                    new WatchSMS("s1", "W1", 1, "555", "hi", new Date(1000), "|bo|"),
                    new WatchSMS("s2", "W1", 1, "555", "there", new Date(2000), "|bo|")));
            // getLatest gives the newest row first: "there" at Date(2000) comes before "hi" at
            // Date(1000).
            assertEquals("there", sms.getLatest("W1", "555", 10).get(0).getSMS_Context());
            assertEquals(2, sms.countUnread("W1", "amy"));
            // Marking read for amy clears amy's two unread rows while cy still counts both, so
            // unread state is kept per user.
            sms.markRead("W1", "555", "amy", 0);
            assertEquals(0, sms.countUnread("W1", "amy"));
            assertEquals(2, sms.countUnread("W1", "cy"));

            db.getWatchCallLogDao().insert(new WatchCallLog("c1", "W1", 3, "555", 0, new Date(3000)));
            assertEquals(3, db.getWatchCallLogDao().getRecent("W1", 5).get(0).getType());
            WatchCallUnReadState state = new WatchCallUnReadState("c1", "W1", "|amy|", new Date(3000));
            state.syncReadStateFromUnReadUsers();
            state.addUnReadUser("bo");
            state.syncUnReadState();
            db.getUnReadStateDao().insertAll(Arrays.asList(state));
            assertEquals(1, db.getUnReadStateDao().getUnreadForUser("W1", "bo").size());
            // bo is found and b is not, so the lookup matches whole user names and not a prefix of
            // one.
            assertEquals(0, db.getUnReadStateDao().getUnreadForUser("W1", "b").size());

            db.getPedometerDataDayDao().insert(new PedometerDataDay("p1", "W1", 1200, 30, 40, new Date(5000), new Date(4000)));
            // The row's two dates, 4000 and 5000 ms, both lie inside the queried range of 0 to
            // 9000.
            assertEquals(1200, db.getPedometerDataDayDao().getInRange("W1", 0, 9000).get(0).getSteps_today());

            db.getGeoLocationDao().insert(new GeoLocation(0, 10.0f, 20.0f, new Date(6000), "{}"));
            // 10.005 is within 0.01 of 10.0 and is found. 10.5 is 0.5 away and is not.
            assertEquals(1, db.getGeoLocationDao().queryNearby(10.005f, 20.0f, 0.01f).size());
            assertEquals(0, db.getGeoLocationDao().queryNearby(10.5f, 20.0f, 0.01f).size());

            AdsReport report = new AdsReport();
            report.set_id("r1");
            report.setCreateTime(new Date(7000));
            db.getAdsReportDao().insert(report);
            // A report given only an id and a creation time counts as unsubmitted.
            assertEquals("r1", db.getAdsReportDao().getUnsubmitted().get(0).get_id());

            // Removing a watch drops its SMS, calls and steps but keeps the address cache.
            AppDatabase.Companion.clearDeviceData(context, "W1");
            assertEquals(0, sms.countBySerial("W1"));
            assertNull(db.getWatchCallLogDao().getConfig("W1"));
            assertEquals(0, db.getWatchCallLogDao().countBySerial("W1"));
            assertEquals(0, db.getPedometerDataDayDao().getInRange("W1", 0, 9000).size());
            assertEquals(1, db.getGeoLocationDao().queryNearby(10.0f, 20.0f, 0.01f).size());
            // Returning null makes the lambda a Callable. Future.get then rethrows an assertion
            // failure from the worker, wrapped in ExecutionException, so the failure reaches the
            // test thread.
            return null;
        }).get();
    }
}
