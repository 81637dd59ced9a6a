/*
 * A gRPC service whose streamMetrics call hands the response stream to the single HealthStreamer,
 * which then sends health snapshots on it at intervals. The method returns at once without
 * completing the stream, and any failure is only logged.
 */
package com.zoho.sas.appserver;

import com.google.protobuf.Empty;
import com.zoho.sas.grpc.appserver.Health;
import com.zoho.sas.grpc.appserver.HealthCheckMetricsServiceGrpc;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HealthCheckMetrics extends HealthCheckMetricsServiceGrpc.HealthCheckMetricsServiceImplBase {

    private static final Logger LOGGER = Logger.getLogger(HealthCheckMetrics.class.getName());

    @Override
    public void streamMetrics(Empty request, StreamObserver<Health> responseObserver) {
        try {
            // Server-side observers are of this type, and the cast gives the streamer access to
            // isReady and isCancelled.
            HealthStreamer.start((ServerCallStreamObserver<Health>) responseObserver);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"Exception occurred while streaming health check metrics:",e);
        }
    }
}
