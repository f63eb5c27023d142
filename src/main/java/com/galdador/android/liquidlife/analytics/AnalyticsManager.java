/*
 * Exposes Amazon Mobile Analytics to React Native JavaScript as a native module. The constructor
 * obtains the analytics manager, the host lifecycle callbacks pause, resume and flush its session,
 * and the two bridge methods record events. Every one of these paths checks the shared static
 * manager first, so when initialization fails the module stays registered but records nothing.
 * sendTag drops repeated news IDs through a per-instance list, while sendActivityVisitDuration
 * turns a raw duration into a five-second bucket label through handleTimeInterval and sends both
 * the label and the raw value.
 */
package com.galdador.android.liquidlife.analytics;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;

public class AnalyticsManager extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {

    private final static String TAG = "Analytics";

    private final static String AppId = "YOUR_MOBILE_ANALYTICS_APP_ID";
    private final static String CognitoIdentityPool = "YOUR_COGNITO_IDENTITY_POOL_ID";

    /**
     * News IDs already sent by sendTag on this module instance; entries are only added, so each ID
     * is recorded at most once per instance.
     */
    private ArrayList newIDSet = new ArrayList();
    /**
     * Static, so it is shared by all module instances. It is null if initialization has never
     * succeeded, which is why the lifecycle callbacks and the event methods check it first.
     */
    private static MobileAnalyticsManager analytics;
    private ReactContext mContext;
    /**
     * Bucket labels returned by handleTimeInterval; each covers five whole seconds, except the
     * first, which also takes 0, and the last, which is open-ended.
     */
    private final static String sec5 = "0~5";
    private final static String sec10 = "6~10";
    private final static String sec15 = "11~15";
    private final static String sec20 = "16~20";
    private final static String sec25 = "21~25";
    private final static String sec30 = "26~30";
    private final static String sec35 = "31~35";
    private final static String sec40 = "36~40";
    private final static String sec45 = "41~45";
    private final static String sec46plus = "46+";

    public AnalyticsManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        // Registers for host resume, pause and destroy so the analytics session follows the app's
        // foreground state.
        mContext.addLifecycleEventListener(this);
        Log.d(TAG, "AnalyticsManager initialized" + reactContext.getClass().toString());

        // The result goes into the static field, so a later module instance overwrites it; if the
        // call throws, the field keeps its previous value, which is null on a first failure.
        try {
            // Initialize the Amazon Mobile Analytics manager
            analytics = MobileAnalyticsManager.getOrCreateInstance(
                    reactContext,
                    AppId,
                    CognitoIdentityPool);
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Failed to initialize Amazon Mobile Analytics", ex);
        }
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module in NativeModules.
        return "AnalyticsManager";
    }

    @Override
    public void onHostResume() {
        if(analytics!=null) {
            Log.d(TAG, "analytics onHostResume");
            analytics.getSessionClient().resumeSession();
        }
    }

    @Override
    public void onHostPause() {
        if( analytics != null ){
            Log.d(TAG, "analytics onHostPause");
            // Submitting right after pausing sends the queued events each time the app goes to the
            // background.
            analytics.getSessionClient().pauseSession();
            analytics.getEventClient().submitEvents();
        }
    }

    @Override
    public void onHostDestroy() {
        if( analytics != null ){
            Log.d(TAG, "analytics onHostDestroy");
            // Destroy only pauses the session; unlike onHostPause it does not submit events.
            analytics.getSessionClient().pauseSession();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Result code 0 is Activity.RESULT_CANCELED; only cancelled results are logged, and
        // nothing else is done with any result.
        if (resultCode == 0) {
            Log.v(TAG, "onActivityResult: " + requestCode);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // DO nothing
    }

    @ReactMethod
    public void sendTag(String tag, int userId, String newsId, double timeToComplete) {
        if (analytics == null) {
            return;
        }
        // Example: sendTag("sports", 7, "n1", 2.5) records a News Tag event with attributes "7" ->
        // "sports" and "Tag" -> "sports" and metric 2.5; a second call with newsId "n1" only logs
        // the duplicate.
        if(!newIDSet.contains(newsId)) {
            Log.d(TAG, "SendTag added, userId=" + userId + ", tag=" + tag + " ,newsId=" + newsId );
            newIDSet.add(newsId);
            AnalyticsEvent newsTagEvent = analytics.getEventClient().createEvent("News Tag")
                    .withAttribute(String.valueOf(userId), tag)
                    .withAttribute("Tag", tag)
                .withMetric("TimeToComplete", timeToComplete);
            analytics.getEventClient().recordEvent(newsTagEvent);
        } else {
            Log.d(TAG, "SendTag duplicate newsId, tag=" + tag + " ,newsId=" + newsId );
        }
    }

    @ReactMethod
    public void sendActivityVisitDuration(Double visitDuration, String activityName, double timeToComplete) {
        if (analytics == null) {
            return;
        }
        Log.d(TAG, "sendActivityVisitDuration added, activityName=" + activityName + ", visitDuration=" + visitDuration);

        // intValue truncates toward zero: 12.7 becomes 12, bucket (12 - 1) / 5 = 2, label "11~15",
        // while the attribute activityName_raw keeps "12.7".
        int intDuration = visitDuration.intValue();
        String visitDurationInterval = handleTimeInterval(intDuration);

        AnalyticsEvent visitDurationEvent = analytics.getEventClient().createEvent("Activity Visit Duration")
                .withAttribute(activityName, visitDurationInterval)
                .withAttribute(activityName + "_raw", String.valueOf(visitDuration))
                .withMetric("TimeToComplete", timeToComplete);
        analytics.getEventClient().recordEvent(visitDurationEvent);
    }

    private String handleTimeInterval (int time) {
        // Integer division of time - 1 gives the bucket index, matching the labels: 0 to 5 gives 0,
        // 6 to 10 gives 1, 46 and above gives 9 or more and falls to the default. Negative values
        // from -1 to -3 give 0, and values below -3 also reach the default.
        int divideByFive = (time - 1) / 5;
        String s = null;
        switch (divideByFive) {
            case 0:
                s = sec5;
                break;
            case 1:
                s = sec10;
                break;
            case 2:
                s = sec15;
                break;
            case 3:
                s = sec20;
                break;
            case 4:
                s = sec25;
                break;
            case 5:
                s = sec30;
                break;
            case 6:
                s = sec35;
                break;
            case 7:
                s = sec40;
                break;
            case 8:
                s = sec45;
                break;
            default:
                s = sec46plus;
                break;
        }
        // Never null, since the default branch assigns a label to every value the switches above
        // do not match.
        return s;
    }
}
