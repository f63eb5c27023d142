/*
 * Connects the app's only activity to the shared React context. onCreate fetches the context from
 * MainApplication. Each lifecycle callback then forwards to that context and to the static
 * visibility flag. The launch intent and every later intent are checked for a notification page to
 * send to JS as a GET_NOTIFICATION_MESSAGE event.
 */
package com.galdador.android.liquidlife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.galdador.android.message.MessageConstants;
import com.galdador.android.message.NotificationUtils;

/**
 * The launcher. It starts the React context, keeps it informed of the activity's life, and hands
 * the page that a notification opened to JS.
 */
public class MainActivity extends Activity {
    /**
     * Set in onCreate before any other callback reads it; it is the object MainApplication holds,
     * so events sent through the application reach this activity's host.
     */
    private ReactContext mReactContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReactContext = ((MainApplication) getApplication()).startReactContext();
        sendNotificationMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent);
        sendNotificationMessage(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.activityResumed();
        mReactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.activityPaused();
        mReactContext.onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReactContext.onHostDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mReactContext.onActivityResult(this, requestCode, resultCode, data);
    }

    private void sendNotificationMessage(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String message = intent.getStringExtra("NotificationMessage");
        // When the group extra is "-1", the group marker is sent even if NotificationMessage is
        // absent, and group mode is recorded before the event goes out.
        if ("-1".equals(intent.getStringExtra("group"))) {
            message = MessageConstants.NOTIFICATION_GROUP;
            NotificationUtils.setGroupNotification(getApplicationContext(), true);
        }
        if (message != null) {
            WritableMap params = Arguments.createMap();
            params.putString("NotificationMessage", message);
            NotificationUtils.sendEventToJS(getApplicationContext(), MessageConstants.GET_NOTIFICATION_MESSAGE, params);
        }
    }
}
