/*
 * Sends the user's profile and related values to the profile web service as one PUT, from a
 * persisted JobScheduler job with id 4. It can then report the result to the React Native side and
 * refresh the Gomore account. The static update methods are the entry points. Each one either
 * schedules a new job with only its own flag set, or sets that flag on the job with this id that
 * is still pending and schedules it again. The job constructor turns the extras back into flags,
 * and handleJob builds the request body from them.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.gomore.GomoreManager;
import com.galdador.android.liquidlife.gomore.GomoreProfile;
import com.galdador.android.liquidlife.gomore.GomoreRequest;
import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class EditProfileTask extends BasicJobTask {
    /**
     * Event name emitted to JavaScript after a notify run, carrying success and, on failure,
     * errorCode.
     */
    private static final String EVENT_UPDATE_PROFILE = "onProfileUpdated";

    /**
     * Extras keys, each holding 0 or 1; they are written by getJobConfig and by the re-schedule in
     * handleJob, and read by the constructor and the update methods.
     */
    private static final String KEY_NOTIFY = "NOTIFY";
    private static final String KEY_WITH_PROFILE = "WITH_PROFILE";
    private static final String KEY_WITH_RESTINGHR = "WITH_RESTING_HR";
    private static final String KEY_WITH_STAMINA_LV = "WITH_STAMINA_LV";
    private static final String KEY_WITH_DEVICE = "WITH_DEVICE";
    private static final String KEY_WITH_APP_VERSION = "WITH_APP_VERSION";
    private static final String KEY_WITH_GOMORE_ID = "WITH_GOMORE_ID";

    /**
     * Shared by every job this class schedules, and SyncJobService routes this id to this class;
     * JobScheduler keeps only one pending job per id, so scheduling again replaces it.
     */
    public static final int JOB_ID = 4;
    /**
     * The with-flags choose which sections go into the PUT body; notify decides whether the upload
     * result is pushed to JavaScript.
     */
    private boolean withProfile;
    private boolean withRestingHR;
    private boolean withStaminaLV;
    private boolean withDevice;
    private boolean withAppVersion;
    private boolean withGomoreId;
    private boolean notify;

    public EditProfileTask(Context ctx, JobParameters params, Callback callback) {
        super(ctx, params, callback);

        // A key missing from the extras reads as 0, so any absent flag is off.
        PersistableBundle extra = params.getExtras();
        notify = extra.getInt(KEY_NOTIFY) == 1;
        withProfile = extra.getInt(KEY_WITH_PROFILE) == 1;
        withRestingHR = extra.getInt(KEY_WITH_RESTINGHR) == 1;
        withStaminaLV = extra.getInt(KEY_WITH_STAMINA_LV) == 1;
        withDevice = extra.getInt(KEY_WITH_DEVICE, 0) == 1;
        withAppVersion = extra.getInt(KEY_WITH_APP_VERSION, 0) == 1;
        withGomoreId = extra.getInt(KEY_WITH_GOMORE_ID, 0) == 1;
    }

    public EditProfileTask(Context ctx) {
        super(ctx);

        // Without job parameters every section is sent and no onProfileUpdated event is emitted.
        withProfile = true;
        withRestingHR = true;
        withStaminaLV = true;
        withDevice = true;
        withAppVersion = true;
        withGomoreId = true;
        notify = false;
    }

    /**
     * Builds the job for the given flags, storing each as 0 or 1 in extras that are persisted
     * across reboots and read back by the job constructor.
     */
    public static JobInfo getJobConfig(Context context,
                                       boolean withProfile,
                                       boolean withRestingHR,
                                       boolean withStaminaLV,
                                       boolean notify,
                                       boolean withDevice,
                                       boolean withAppVersion,
                                       boolean withGomoreId) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt(KEY_NOTIFY, notify ? 1 : 0);
        bundle.putInt(KEY_WITH_PROFILE, withProfile ? 1 : 0);
        bundle.putInt(KEY_WITH_RESTINGHR, withRestingHR ? 1 : 0);
        bundle.putInt(KEY_WITH_STAMINA_LV, withStaminaLV ? 1 : 0);
        bundle.putInt(KEY_WITH_DEVICE, withDevice ? 1 : 0);
        bundle.putInt(KEY_WITH_APP_VERSION, withAppVersion ? 1 : 0);
        bundle.putInt(KEY_WITH_GOMORE_ID, withGomoreId ? 1 : 0);
        // A notify or stamina-level job may run at once and must run within 100 ms; any other
        // waits 5 to 10 minutes (300000 to 600000 ms), during which later update calls add their
        // flags to this pending job instead of building a new one.
        int latency = notify || withStaminaLV ? 0 : 300000;
        int deadline = notify || withStaminaLV ? 100 : 600000;
        return new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(latency)
                .setOverrideDeadline(deadline)
                .setExtras(bundle)
                .setPersisted(true)
                .build();
    }

    /**
     * Requests a profile upload; notify asks for an onProfileUpdated event with the result.
     */
    public static void updateProfile(Context context, boolean notify) {
        JobInfo info = getPendingJob(context);
        if (info == null) {
            info = getJobConfig(context, true, false, false, notify, false, false, false);
        } else {
            PersistableBundle extra = info.getExtras();
            int orgNotify = extra.getInt(KEY_NOTIFY);
            // Once any merged request asked for notify, the job keeps it.
            notify = orgNotify == 1 || notify;
            // A notify job is rebuilt rather than edited so it also gets the immediate timing;
            // e.g. a pending silent resting-HR job followed by updateProfile(ctx, true) becomes
            // profile plus resting HR, notify on, latency 0 and deadline 100 ms.
            if (notify) {
                int orgRestingHR = extra.getInt(KEY_WITH_RESTINGHR);
                int orgStaminaLV = extra.getInt(KEY_WITH_STAMINA_LV, 0);
                int orgDevice = extra.getInt(KEY_WITH_DEVICE, 0);
                int orgAppVer = extra.getInt(KEY_WITH_APP_VERSION, 0);
                int orgGomoreId = extra.getInt(KEY_WITH_GOMORE_ID, 0);
                info = getJobConfig(context, true, orgRestingHR == 1, orgStaminaLV == 1, true,
                        orgDevice == 1, orgAppVer == 1, orgGomoreId == 1);
            } else {
                // Without notify only the profile flag is set on the pending job's extras, and
                // that job's timing is kept.
                extra.putInt(KEY_WITH_PROFILE, 1);
            }
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(info);
    }

    /**
     * Queues a resting-HR upload; a new job gets the 5 to 10 minute timing, while a pending job
     * only gains the flag.
     */
    public static void updateRestingHR(Context context) {
        JobInfo info = getPendingJob(context);
        if (info == null) {
            info = getJobConfig(context, false, true, false, false, false, false, false);
        } else {
            PersistableBundle extra = info.getExtras();
            extra.putInt(KEY_WITH_RESTINGHR, 1);
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(info);
    }

    /**
     * Queues a stamina-level upload; a new job runs at once, while a pending job only gains the
     * flag and keeps its own timing.
     */
    public static void updateStaminaLv(Context context) {
        JobInfo info = getPendingJob(context);
        if (info == null) {
            info = getJobConfig(context, false, false, true, false, false, false, false);
        } else {
            PersistableBundle extra = info.getExtras();
            extra.putInt(KEY_WITH_STAMINA_LV, 1);
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(info);
    }

    /**
     * Queues a device upload only when model, serial or firmware differs from the value last
     * stored in shared preferences. Each changed value is stored before scheduling, so reporting
     * the same device again queues nothing.
     */
    public static void updateDeviceInfo(Context context) {
        CustomizeType.DeviceInfoStruct device = BLEDBConstants.DeviceInfo.getDeviceInfoFromCP(context);
        String model = device.model_number;
        String sn = "";
        // The serial is used only when both halves are present, joined high part first; otherwise
        // it stays empty and is skipped below.
        if (!TextUtils.isEmpty(device.serial_number_high) && !TextUtils.isEmpty(device.serial_number_low)) {
            sn = device.serial_number_high + device.serial_number_low;
        }
        String fw = device.software_revision;

        boolean isChanged = false;
        String preDeviceModel = SharedPrefHelper.getString(context, SharedPrefHelper.KEY_DEVICE_MODULE, "");
        // Empty values never overwrite what is stored and never count as a change.
        if (!TextUtils.isEmpty(model) && !preDeviceModel.equals(model)) {
            SharedPrefHelper.saveString(context, SharedPrefHelper.KEY_DEVICE_MODULE, model);
            isChanged = true;
        }
        String preDeviceSN = SharedPrefHelper.getString(context, SharedPrefHelper.KEY_DEVICE_SN, "");
        if (!TextUtils.isEmpty(sn) && !preDeviceSN.equals(sn)) {
            SharedPrefHelper.saveString(context, SharedPrefHelper.KEY_DEVICE_SN, sn);
            isChanged = true;
        }
        String preDeviceFW = SharedPrefHelper.getString(context, SharedPrefHelper.KEY_DEVICE_FW, "");
        if (!TextUtils.isEmpty(fw) && !preDeviceFW.equals(fw)) {
            SharedPrefHelper.saveString(context, SharedPrefHelper.KEY_DEVICE_FW, fw);
            isChanged = true;
        }
        if (isChanged) {
            JobInfo info = getPendingJob(context);
            if (info == null) {
                info = getJobConfig(context, false, false, false, false, true, false, false);
            } else {
                PersistableBundle extra = info.getExtras();
                extra.putInt(KEY_WITH_DEVICE, 1);
            }
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(info);
        } else {
            Log.d("EditProfileTask", "Device(" + preDeviceModel + ", " + preDeviceSN + ", " + preDeviceFW + ") No Update~");
        }
    }

    /**
     * Queues an upload of the stored Gomore user id.
     */
    public static void updateGomoreUserId(Context context) {
        JobInfo info = getPendingJob(context);
        if (info == null) {
            info = getJobConfig(context, false, false, false, false, false, false, true);
        } else {
            PersistableBundle extra = info.getExtras();
            int notify = extra.getInt(KEY_NOTIFY);
            if (notify == 1) {
                // A pending notify job is rebuilt with the Gomore id flag added. Its notify and
                // its other flags are kept.
                info = getJobConfig(context, extra.getInt(KEY_WITH_PROFILE) == 1,
                        extra.getInt(KEY_WITH_RESTINGHR) == 1, extra.getInt(KEY_WITH_STAMINA_LV) == 1, true,
                        extra.getInt(KEY_WITH_DEVICE) == 1, extra.getInt(KEY_WITH_APP_VERSION) == 1, true);
            } else {
                // A silent pending job only gains the flag and keeps its timing.
                extra.putInt(KEY_WITH_GOMORE_ID, 1);
            }
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(info);
    }

    /**
     * Compares the version string below with the one last stored. With nothing stored the two
     * differ, so an upload is queued; the new string is stored first, so later calls do nothing
     * until it changes.
     */
    public static void updateAppVersion(Context context) {
        String preAppVersion = SharedPrefHelper.getString(context, SharedPrefHelper.KEY_APP_VERSION, "");
        String appVersion = "1.02.0384";
        if (!preAppVersion.equals(appVersion)) {
            SharedPrefHelper.saveString(context, SharedPrefHelper.KEY_APP_VERSION, appVersion);
            JobInfo info = getPendingJob(context);
            if (info == null) {
                info = getJobConfig(context, false, false, false, false, false, true, false);
            } else {
                PersistableBundle extra = info.getExtras();
                extra.putInt(KEY_WITH_APP_VERSION, 1);
            }
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(info);
        } else {
            Log.d("EditProfileTask", "App version: " + preAppVersion + " No Update~");
        }
    }

    /**
     * Scans this app's pending jobs for JOB_ID and returns the first match, or null when none is
     * pending, which makes the update methods build a new job.
     */
    private static JobInfo getPendingJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
        JobInfo info = null;
        for (JobInfo job : jobInfoList) {
            if (job.getId() == JOB_ID) {
                info = job;
                break;
            }
        }
        return info;
    }

    /**
     * Builds the body from the flags and PUTs it, reports the result to JavaScript if notify is
     * set, updates Gomore for profile runs, and finally re-schedules a failed silent run.
     */
    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");

        // Without a stored profile nothing is sent, no event is emitted and no retry is scheduled.
        Profile mProfile = SharedPrefHelper.getObj(mContext, SharedPrefHelper.KEY_PROFILE, Profile.class);
        if (mProfile != null) {
            boolean isSuccess = false;
            // With no network the PUT is skipped, but a notify run still emits its event, with
            // errorCode 1.
            boolean isNetworkAvailable = RequestHelper.isNetworkAvailable(mContext);
            JSONObject respJson = null;
            if (isNetworkAvailable) {
                try {
                    JSONObject body = new JSONObject();
                    // The profile section replaces the empty body with the Gson JSON of the stored
                    // profile; the later sections add keys to it.
                    if (withProfile) {
                        body = new JSONObject(mProfile.toJsonString());
                        Locale locale = mContext.getResources().getConfiguration().locale;
                        // Lower-cased language and country joined by a hyphen, e.g. "en-us"; with
                        // no country it ends in the hyphen, e.g. "en-".
                        body.put("language", locale.getLanguage().toLowerCase(Locale.US) + "-" + locale.getCountry().toLowerCase(Locale.US));
                        TimeZone tz = Calendar.getInstance().getTimeZone(); //returns the default time zone with the default locale
                        Log.d(TAG, "onStart: TimeZone offset = " + tz.getRawOffset() / (1000 * 60));
                        // Raw offset in whole minutes, without daylight saving: UTC+8 is 28800000
                        // ms, which gives 480.
                        body.put("timezone", tz.getRawOffset() / (1000 * 60));
                    }

                    if (withRestingHR) {
                        // Resting HR falls back to 0 when none is stored.
                        body.put("restingHR", GomoreProfile.getInt(mContext, GomoreProfile.KEY_RESTING_HR, 0));
                    }

                    if (withStaminaLV) {
                        float staminaLV = GomoreProfile.getStaminaLv(mContext);
                        body.put("staminaLevel", staminaLV);
                    }

                    if (withDevice) {
                        String deviceModel = SharedPrefHelper.getString(mContext, SharedPrefHelper.KEY_DEVICE_MODULE, "");
                        if (!TextUtils.isEmpty(deviceModel)) {
                            body.put("deviceModel", deviceModel);
                        }
                        String deviceSN = SharedPrefHelper.getString(mContext, SharedPrefHelper.KEY_DEVICE_SN, "");
                        if (!TextUtils.isEmpty(deviceSN)) {
                            body.put("deviceSN", deviceSN);
                        }
                        String deviceFW = SharedPrefHelper.getString(mContext, SharedPrefHelper.KEY_DEVICE_FW, "");
                        if (!TextUtils.isEmpty(deviceFW)) {
                            body.put("deviceFW", deviceFW);
                        }
                    }

                    if (withAppVersion) {
                        String appVersion = SharedPrefHelper.getString(mContext, SharedPrefHelper.KEY_APP_VERSION, "");
                        body.put("appVersion", appVersion);
                    }

                    // The Gomore id is also sent with every profile upload, not only when its own
                    // flag is set.
                    if (withGomoreId || withProfile) {
                        String gomoreId = GomoreProfile.getString(mContext, GomoreProfile.KEY_GOMORE_USER_ID, "");
                        if (!TextUtils.isEmpty(gomoreId)) {
                            // The id is stored as a string and sent as a number; a non-numeric
                            // value throws inside the try, so no request is sent and the run
                            // counts as failed.
                            body.put("gomoreId", Integer.valueOf(gomoreId));
                        }
                    }

                    RequestHelper.RespModel mRespModel = RequestHelper.getResponse(TAG, Config.getWebServiceURL(mContext, Config.WEBSERVICE_PROFILE), "PUT", body.toString(), CONTENT_TYPE, getCommonHeaders());
                    // isSuccess needs both HTTP 200 and a true success field in the body; any
                    // other status leaves it false, with respJson null.
                    if (mRespModel.respCode == 200) {
                        respJson = new JSONObject(mRespModel.respBody);
                        isSuccess = respJson.getBoolean("success");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "setProfile timeout or json parse error", e);
                }
            }
            // sendEventToJS drops events when this context is null or inactive.
            ReactContext reactContext = ((MainApplication) mContext.getApplicationContext()).getReactContext();
            if (notify) {
                WritableMap params = new WritableNativeMap();
                params.putBoolean("success", isSuccess);
                // errorCode is 1 with no network; otherwise it is the body's errorCode, or -1 when
                // no body was parsed or it holds no errorCode.
                if (!isNetworkAvailable || !isSuccess) {
                    int errorCode = respJson == null ? -1 : respJson.optInt("errorCode", -1);
                    params.putInt("errorCode", !isNetworkAvailable ? 1 : errorCode);
                }
                sendEventToJS(reactContext, EVENT_UPDATE_PROFILE, params);
            }

            // Only profile runs with a network refresh the Gomore account, whether or not the PUT
            // succeeded; the stored enabled state and the stamina-level event follow userEdit's
            // result.
            if (isNetworkAvailable && withProfile) {
                GomoreProfile.UserInfo userInfo = GomoreProfile.getUserInfo(mContext);
                if (GomoreRequest.ensureLogin(mContext, userInfo)) {
                    boolean gomoreEnabled = GomoreRequest.userEdit(mContext, userInfo, mProfile);
                    GomoreProfile.saveInt(mContext, GomoreProfile.KEY_IS_ENABLED, gomoreEnabled ? 1 : 0);
                    Log.d(TAG, "gomoreEnabled: " + gomoreEnabled);

                    WritableMap params = new WritableNativeMap();
                    params.putBoolean("isEnabled", gomoreEnabled);
                    sendEventToJS(reactContext, GomoreManager.EVENT_STAMINA_LEVEL, params);

                    // The task's success flag reflects only this Gomore step, not the PUT.
                    this.success = true;
                } else {
                    this.success = false;
                }
            } else {
                this.success = false;
            }

            // A failed silent run is queued again with the same flags after 5 to 10 minutes,
            // provided tokenValidate() passes; notify runs are never re-scheduled here.
            if (!notify && (!isNetworkAvailable || !isSuccess) && tokenValidate()) {
                // re-schedule if failed
                Log.d(TAG, "re-schedule 5-10 min");
                JobScheduler js = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                PersistableBundle bundle = new PersistableBundle();
                // notify is always false here, so this stores 0.
                bundle.putInt(KEY_NOTIFY, notify ? 1 : 0);
                bundle.putInt(KEY_WITH_PROFILE, withProfile ? 1 : 0);
                bundle.putInt(KEY_WITH_RESTINGHR, withRestingHR ? 1 : 0);
                bundle.putInt(KEY_WITH_STAMINA_LV, withStaminaLV ? 1 : 0);
                bundle.putInt(KEY_WITH_DEVICE, withDevice ? 1 : 0);
                bundle.putInt(KEY_WITH_APP_VERSION, withAppVersion ? 1 : 0);
                bundle.putInt(KEY_WITH_GOMORE_ID, withGomoreId ? 1 : 0);
                js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(mContext, SyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(5 * 60 * 1000)   // 5 min
                        .setOverrideDeadline(10 * 60 * 1000) // 10 min
                        .setExtras(bundle)
                        .setPersisted(true)
                        .build());
            }
        }

        Log.d(TAG, "END");
    }

    /**
     * Emits a named event through React Native's device event emitter; it is dropped when the
     * context is null or has no active Catalyst instance.
     */
    public static void sendEventToJS(ReactContext reactContext,
                                     String eventName,
                                     @Nullable WritableMap params) {
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
}
