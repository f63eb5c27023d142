/*
 * Stand-in for Google Fit (part of Google Play services, a sign-in service not to be had here):
 * the history is kept in memory. Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * History and subscriptions live in static memory shared by all clients, and no method here reads
 * its client argument, so calls need no connected client, unlike Google Fit, which serves them
 * through the client's connection.
 */
public class Fitness {
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final Api RECORDING_API = new Api("Fitness.RECORDING_API");
    public static final Api CONFIG_API = new Api("Fitness.CONFIG_API");

    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final RecordingApi RecordingApi = new RecordingApi();
    public static final ConfigApi ConfigApi = new ConfigApi();

    /** The account's history: every point that was written, in memory. */
    private static final List<DataPoint> sHistory = new ArrayList<>();
    private static final Set<DataType> sSubscriptions = new HashSet<>();

    public static class HistoryApi {
        public PendingResult<Status> updateData(GoogleApiClient client, DataUpdateRequest request) {
            synchronized (sHistory) {
                sHistory.removeIf(point -> point.getDataType() == request.dataSet.getDataType()
                        && point.getStartTime(TimeUnit.MILLISECONDS) >= request.startMillis
                        && point.getEndTime(TimeUnit.MILLISECONDS) <= request.endMillis);
                sHistory.addAll(request.dataSet.getDataPoints());
            }
            // Reports success on every call, where Google Fit returns a failure status when the
            // update cannot be made.
            return new PendingResult<>(Status.SUCCESS);
        }

        public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
            List<Bucket> buckets = new ArrayList<>();
            List<DataSet> dataSets = new ArrayList<>();
            synchronized (sHistory) {
                if (request.bucketMillis > 0) {
                    for (long start = request.startMillis; start < request.endMillis; start += request.bucketMillis) {
                        long end = Math.min(start + request.bucketMillis, request.endMillis);
                        List<DataSet> bucketSets = new ArrayList<>();
                        for (DataType[] aggregate : request.aggregates) {
                            bucketSets.add(sum(aggregate[0], aggregate[1], start, end));
                        }
                        buckets.add(new Bucket(bucketSets));
                    }
                } else {
                    for (DataType[] aggregate : request.aggregates) {
                        dataSets.add(sum(aggregate[0], aggregate[1], request.startMillis, request.endMillis));
                    }
                }
                for (DataType type : request.reads) {
                    DataSet dataSet = DataSet.create(type);
                    for (DataPoint point : sHistory) {
                        long time = point.getStartTime(TimeUnit.MILLISECONDS);
                        if (point.getDataType() == type && time >= request.startMillis && time < request.endMillis) {
                            dataSet.add(point);
                        }
                    }
                    dataSets.add(dataSet);
                }
            }
            return new PendingResult<>(new DataReadResult(buckets, dataSets));
        }

        /** The sum of the points starting in [start, end), as one point, or no point when none. */
        private static DataSet sum(DataType input, DataType output, long start, long end) {
            DataSet dataSet = DataSet.create(output);
            int total = 0;
            boolean any = false;
            for (DataPoint point : sHistory) {
                long time = point.getStartTime(TimeUnit.MILLISECONDS);
                if (point.getDataType() == input && time >= start && time < end) {
                    total += point.getValue(input.getField()).asInt();
                    any = true;
                }
            }
            if (any) {
                DataPoint point = dataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
                point.getValue(output.getField()).setInt(total);
                dataSet.add(point);
            }
            return dataSet;
        }
    }

    public static class RecordingApi {
        public PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
            synchronized (sSubscriptions) {
                boolean added = sSubscriptions.add(dataType);
                return new PendingResult<>(added ? Status.SUCCESS : new Status(FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED));
            }
        }

        public PendingResult<Status> unsubscribe(GoogleApiClient client, DataType dataType) {
            synchronized (sSubscriptions) {
                sSubscriptions.remove(dataType);
            }
            return new PendingResult<>(Status.SUCCESS);
        }
    }

    public static class ConfigApi {
        public PendingResult<Status> disableFit(GoogleApiClient client) {
            synchronized (sSubscriptions) {
                sSubscriptions.clear();
            }
            synchronized (sHistory) {
                sHistory.clear();
            }
            return new PendingResult<>(Status.SUCCESS);
        }
    }
}
