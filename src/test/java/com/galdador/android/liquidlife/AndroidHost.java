package com.galdador.android.liquidlife;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part where Robolectric does not: a service that the app starts is created (or
 * the bound one reused) and given the intent; an alarm that comes due is fired. Bound services are
 * created by Robolectric itself (robolectric.bindRealServices).
 */
public final class AndroidHost {
    private static int sStartId = 0;
    /** Periodic jobs run once as scheduled; their next period is beyond any run here. */
    private static final java.util.Set<JobInfo> sPeriodicRun = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public interface Condition {
        boolean holds() throws Exception;
    }

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    public static void run() {
        ShadowApplication shadowApp = shadowOf(app());
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = service(intent.getComponent());
            if (service != null) {
                service.onStartCommand(intent, 0, ++sStartId);
            }
        }
    }

    /** Waits for work on other threads, running the main looper meanwhile. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run();
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        run();
    }

    /** Fires the alarms due by the given time, as AlarmManager does. */
    public static void fireAlarms(long untilMillis) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= untilMillis) {
                alarms.fireAlarm(alarm);
            }
        }
        run();
    }

    /** Runs the main looper until the bridge's call on the native modules thread has returned. */
    public static Object finish(Future<Object> call) throws Exception {
        while (!call.isDone()) {
            runFor(20);
        }
        try {
            Object result = call.get();
            run();
            return result;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }

    /**
     * Runs the jobs scheduled with JobScheduler, as Android does when the network is up: each is
     * handed to its JobService with its parameters; a one-off job is then dropped.
     */
    public static void runJobs() throws Exception {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.isPeriodic()) {
                scheduler.cancel(job.getId());
            } else if (sPeriodicRun.contains(job)) {
                continue;
            } else {
                sPeriodicRun.add(job);
            }
            JobService service = (JobService) service(job.getService());
            service.onStartJob(jobParameters(job));
        }
        run();
    }

    /**
     * Ends the sync jobs as Android does when their service is destroyed, and waits for the running
     * ones, so that none outlives its test and writes into the next one's provider.
     */
    public static void stopJobs() throws Exception {
        Object record = records().get(new ComponentName(app(), "com.galdador.android.liquidlife.sync.SyncJobService"));
        if (record == null) {
            return;
        }
        Field field = record.getClass().getDeclaredField("service");
        field.setAccessible(true);
        Service service = (Service) field.get(record);
        if (service == null) {
            return;
        }
        service.onDestroy();
        Field pool = service.getClass().getDeclaredField("mPool");
        pool.setAccessible(true);
        java.util.concurrent.ExecutorService executor = (java.util.concurrent.ExecutorService) pool.get(service);
        await("the sync jobs", 20000, executor::isTerminated);
    }

    /** Runs the main looper and the jobs until the condition holds, or fails after the timeout. */
    public static void await(String what, long timeoutMillis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            runFor(50);
        }
    }

    private static JobParameters jobParameters(JobInfo job) throws ReflectiveOperationException {
        Constructor<?> widest = null;
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) {
                widest = constructor;
            }
        }
        Object[] args = new Object[widest.getParameterCount()];
        boolean idSet = false;
        Class<?>[] types = widest.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : job.getId();
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = job.getExtras();
            } else if (types[i] == Bundle.class) {
                args[i] = job.getTransientExtras();
            }
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    /** The running instance of the service, created as Android does when it is not running. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new ComponentName(app(), serviceClass));
    }

    static Service service(ComponentName component) {
        try {
            Map<ComponentName, Object> records = records();
            Object record = records.get(component);
            if (record != null) {
                Field field = record.getClass().getDeclaredField("service");
                field.setAccessible(true);
                if (field.get(record) != null) {
                    return (Service) field.get(record);
                }
            }
            Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(serviceClass, new Intent().setComponent(component)).create().get();
            if (record == null) {
                Constructor<?> constructor = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord")
                        .getDeclaredConstructor(ComponentName.class);
                constructor.setAccessible(true);
                record = constructor.newInstance(component);
                records.put(component, record);
            }
            Field field = record.getClass().getDeclaredField("service");
            field.setAccessible(true);
            field.set(record, service);
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<ComponentName, Object> records() throws ReflectiveOperationException {
        Object instrumentation = Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
        Field bound = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("realBoundServices");
        bound.setAccessible(true);
        Object realBoundServices = bound.get(instrumentation);
        Field records = realBoundServices.getClass().getDeclaredField("records");
        records.setAccessible(true);
        return (Map<ComponentName, Object>) records.get(realBoundServices);
    }
}
