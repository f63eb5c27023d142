/*
 * Drives four small modules through Js by their JS names and checks their effects on the
 * Robolectric platform: the location module reads the provider state and opens settings, the share
 * module starts send intents, the analytics module records events, and the date picker clamps to
 * its maxDate and comes back after an activity recreation.
 */
package com.galdador.android.liquidlife;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.facebook.react.bridge.WritableNativeMap;
import com.galdador.android.liquidlife.datetimepicker.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location, share, analytics and the date picker. */
@RunWith(RobolectricTestRunner.class)
public class SmallModulesTest {
    @Test
    public void locationFollowsTheProviders() throws Exception {
        Js js = Js.start();
        LocationManager locationManager = (LocationManager) AndroidHost.app().getSystemService(LocationManager.class);
        // Location off, so the callback's first argument must be false.
        shadowOf(locationManager).setLocationEnabled(false);
        Js.Result enabled = new Js.Result();
        js.call("LocationInfoManager", "isLocationEnabled", enabled);
        assertEquals(false, enabled.value);

        js.call("LocationInfoManager", "launchLocationSettings");
        // Read from the application's queue of started activities.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(AndroidHost.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void shareSendsTheTextAndACopyOfTheFile() throws Exception {
        Js js = Js.start();
        // A second activity is built; the share intents below are then read from its queue of
        // started activities.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js.call("NativeShareManager", "share", "10,000 steps");
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals("10,000 steps", text.getStringExtra(Intent.EXTRA_TEXT));

        File image = new File(AndroidHost.app().getFilesDir(), "chart.png");
        // A three-byte file to share; the test only needs it to exist.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        WritableNativeMap options = new WritableNativeMap();
        options.putString("subject", "My day");
        options.putString("url", image.getAbsolutePath());
        Js.Result error = new Js.Result();
        Js.Result ok = new Js.Result();
        js.call("NativeShareManager", "open", options, error, ok);
        assertEquals("OK", ok.value);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("My day", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream extra holds a file URI; stripping the scheme gives a path whose existence is
        // checked.
        assertTrue(new File(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().replace("file://", "")).exists());
        // Null callbacks: the share must still be started, and the call must not throw for lack of
        // a callback.
        js.call("NativeShareManager", "open", options, null, null);
        assertEquals("My day", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void newsTagIsRecordedOncePerNewsId() throws Exception {
        Js js = Js.start();
        js.call("AnalyticsManager", "sendTag", "steps", 7, "news-1", 1.5);
        // Same news id as the call before, so only one News Tag event is expected from the two
        // calls.
        js.call("AnalyticsManager", "sendTag", "sleep", 7, "news-1", 2.0);
        js.call("AnalyticsManager", "sendActivityVisitDuration", 12.0, "Dashboard", 3.0);
        List<String> types = new ArrayList<>();
        for (AnalyticsEvent event : MobileAnalyticsManager.getOrCreateInstance(AndroidHost.app(),
                "YOUR_MOBILE_ANALYTICS_APP_ID", null).getEventClient().getRecordedEvents()) {
            types.add(event.getEventType());
        }
        // Exact list: one News Tag, then one Activity Visit Duration, in that order.
        assertEquals(List.of("News Tag", "Activity Visit Duration"), types);
    }

    @Test
    public void datePickerCallsBackThePickedDate() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        WritableNativeMap options = new WritableNativeMap();
        options.putInt("year", 2024);
        options.putInt("month", 1);
        options.putInt("day", 10);
        options.putString("maxDate", "2024-02-20T00:00:00.000Z");
        Js.Result picked = new Js.Result();
        new DatePicker(options, picked).show(activity.getFragmentManager(), "datepicker");
        // Lets the fragment transaction run so the dialog is created and shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog's months count from zero, so 1 is February; the 25th lies past maxDate, and
        // the callback must get 2024, 1, 20, the maxDate's day.
        dialog.updateDate(2024, 1, 25);
        // Clicking the positive button delivers the date; the idle call below lets the callback
        // run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{2024, 1, 20}, picked.args);

        new DatePicker(options, picked).show(activity.getFragmentManager(), "datepicker");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Recreates the activity while a picker is showing; afterwards the latest dialog must
        // again be a showing DatePickerDialog.
        controller.recreate();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
