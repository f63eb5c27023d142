/*
 * Stand-in for Firebase JobDispatcher (runs jobs through Google Play services, not to be had
 * here): a scheduled job starts its JobService, which runs it. Only the members that the app
 * calls; see README.md, "stubs/".
 */
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    private final Class<? extends JobService> mService;
    private final String mTag;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
    }

    public Class<? extends JobService> getService() {
        return mService;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    public static final class Builder {
        private Class<? extends JobService> mService;
        private String mTag;

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
