/*
 * Holds the client and server plumbing of the gRPC service appserver.HealthCheckMetricsService,
 * whose one method, streamMetrics, takes an Empty request and streams Health messages back.
 * Clients build one of four stub kinds over a Channel, and each call fetches the shared method
 * descriptor, which is created once, lazily, under the class lock. Servers implement AsyncService,
 * directly or through HealthCheckMetricsServiceImplBase, and bindService wraps that implementation
 * in MethodHandlers, which routes incoming calls by a numeric method id. The service descriptor,
 * also built lazily, links back to the proto file descriptor in HealthOuterClass.
 */
package com.zoho.sas.grpc.appserver;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class HealthCheckMetricsServiceGrpc {

  /**
   * The private constructor keeps this holder of static members from being instantiated.
   */
  private HealthCheckMetricsServiceGrpc() {}

  /**
   * This name prefixes every full method name, giving
   * appserver.HealthCheckMetricsService/streamMetrics for the one method here.
   */
  public static final java.lang.String SERVICE_NAME = "appserver.HealthCheckMetricsService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.zoho.sas.grpc.appserver.Health> getStreamMetricsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "streamMetrics",
      requestType = com.google.protobuf.Empty.class,
      responseType = com.zoho.sas.grpc.appserver.Health.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.zoho.sas.grpc.appserver.Health> getStreamMetricsMethod() {
    // Double-checked locking: the volatile field is read once without the lock, and the descriptor
    // is built only if it is still null after the class monitor is taken. Every caller therefore
    // shares one instance.
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, com.zoho.sas.grpc.appserver.Health> getStreamMetricsMethod;
    if ((getStreamMetricsMethod = HealthCheckMetricsServiceGrpc.getStreamMetricsMethod) == null) {
      synchronized (HealthCheckMetricsServiceGrpc.class) {
        if ((getStreamMetricsMethod = HealthCheckMetricsServiceGrpc.getStreamMetricsMethod) == null) {
          // The descriptor is marked server-streaming with protobuf marshallers for Empty and
          // Health. The schema supplier lets reflection resolve the method from the proto file.
          HealthCheckMetricsServiceGrpc.getStreamMetricsMethod = getStreamMetricsMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, com.zoho.sas.grpc.appserver.Health>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "streamMetrics"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.zoho.sas.grpc.appserver.Health.getDefaultInstance()))
              .setSchemaDescriptor(new HealthCheckMetricsServiceMethodDescriptorSupplier("streamMetrics"))
              .build();
        }
      }
    }
    return getStreamMetricsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static HealthCheckMetricsServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub create the stub through its private constructor.
    io.grpc.stub.AbstractStub.StubFactory<HealthCheckMetricsServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<HealthCheckMetricsServiceStub>() {
        @java.lang.Override
        public HealthCheckMetricsServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new HealthCheckMetricsServiceStub(channel, callOptions);
        }
      };
    // Each stub holds the channel and default call options, and calls are made on it afterwards.
    return HealthCheckMetricsServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static HealthCheckMetricsServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<HealthCheckMetricsServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<HealthCheckMetricsServiceBlockingV2Stub>() {
        @java.lang.Override
        public HealthCheckMetricsServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new HealthCheckMetricsServiceBlockingV2Stub(channel, callOptions);
        }
      };
    // The V2 blocking stub returns a call handle for streamed reads instead of a plain iterator.
    return HealthCheckMetricsServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static HealthCheckMetricsServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<HealthCheckMetricsServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<HealthCheckMetricsServiceBlockingStub>() {
        @java.lang.Override
        public HealthCheckMetricsServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new HealthCheckMetricsServiceBlockingStub(channel, callOptions);
        }
      };
    // This blocking stub serves streamMetrics as an iterator whose reads block until the next
    // message arrives.
    return HealthCheckMetricsServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static HealthCheckMetricsServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<HealthCheckMetricsServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<HealthCheckMetricsServiceFutureStub>() {
        @java.lang.Override
        public HealthCheckMetricsServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new HealthCheckMetricsServiceFutureStub(channel, callOptions);
        }
      };
    // A future stub has no streamMetrics method, because futures carry only single-response calls.
    return HealthCheckMetricsServiceFutureStub.newStub(factory, channel);
  }

  /**
   */
  public interface AsyncService {

    /**
     */
    default void streamMetrics(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.zoho.sas.grpc.appserver.Health> responseObserver) {
      // Unless overridden, the call ends at once with an UNIMPLEMENTED status sent to the response
      // observer.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getStreamMetricsMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service HealthCheckMetricsService.
   */
  public static abstract class HealthCheckMetricsServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * The method is final, so every server built on this base binds through the same static
     * bindService routing.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return HealthCheckMetricsServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service HealthCheckMetricsService.
   */
  public static final class HealthCheckMetricsServiceStub
      extends io.grpc.stub.AbstractAsyncStub<HealthCheckMetricsServiceStub> {
    private HealthCheckMetricsServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build to make copies of the stub with changed call options, such as
     * deadlines, on the same channel.
     */
    @java.lang.Override
    protected HealthCheckMetricsServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new HealthCheckMetricsServiceStub(channel, callOptions);
    }

    /**
     */
    public void streamMetrics(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.zoho.sas.grpc.appserver.Health> responseObserver) {
      // Responses reach the observer through onNext, one per Health message, and the stream ends
      // with onCompleted or onError.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getStreamMetricsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service HealthCheckMetricsService.
   */
  public static final class HealthCheckMetricsServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<HealthCheckMetricsServiceBlockingV2Stub> {
    private HealthCheckMetricsServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected HealthCheckMetricsServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new HealthCheckMetricsServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     */
    @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/10918")
    public io.grpc.stub.BlockingClientCall<?, com.zoho.sas.grpc.appserver.Health>
        streamMetrics(com.google.protobuf.Empty request) {
      return io.grpc.stub.ClientCalls.blockingV2ServerStreamingCall(
          getChannel(), getStreamMetricsMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service HealthCheckMetricsService.
   */
  public static final class HealthCheckMetricsServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<HealthCheckMetricsServiceBlockingStub> {
    private HealthCheckMetricsServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected HealthCheckMetricsServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new HealthCheckMetricsServiceBlockingStub(channel, callOptions);
    }

    /**
     */
    public java.util.Iterator<com.zoho.sas.grpc.appserver.Health> streamMetrics(
        com.google.protobuf.Empty request) {
      // The iterator pulls messages on demand. A failed call surfaces as a runtime exception from
      // hasNext or next.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getStreamMetricsMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service HealthCheckMetricsService.
   */
  public static final class HealthCheckMetricsServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<HealthCheckMetricsServiceFutureStub> {
    private HealthCheckMetricsServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected HealthCheckMetricsServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new HealthCheckMetricsServiceFutureStub(channel, callOptions);
    }
  }

  /**
   * This id ties the bound handler to the streamMetrics case in MethodHandlers.invoke.
   */
  private static final int METHODID_STREAM_METRICS = 0;

  /**
   * One class implements all four handler shapes, so a single type can serve any call kind. Which
   * branch runs depends on methodId and on which invoke the server calls.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For a server-streaming call the server invokes this single-request form, and the case
      // hands the request and observer to the implementation.
      switch (methodId) {
        case METHODID_STREAM_METRICS:
          serviceImpl.streamMetrics((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<com.zoho.sas.grpc.appserver.Health>) responseObserver);
          break;
        default:
          // Only ids defined in this class are ever passed in, so any other value means the
          // handlers and bindings disagree.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No method here takes a request stream, so this form has no cases and always throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * The result pairs the streamMetrics descriptor with a server-streaming handler for the given
   * implementation, under the shared service descriptor.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getStreamMetricsMethod(),
          io.grpc.stub.ServerCalls.asyncServerStreamingCall(
            new MethodHandlers<
              com.google.protobuf.Empty,
              com.zoho.sas.grpc.appserver.Health>(
                service, METHODID_STREAM_METRICS)))
        .build();
  }

  /**
   * The descriptor suppliers let reflection tools map the service and its method back to the proto
   * definitions.
   */
  private static abstract class HealthCheckMetricsServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    HealthCheckMetricsServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.zoho.sas.grpc.appserver.HealthOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Protobuf's lookup returns null if the file has no service by this name.
      return getFileDescriptor().findServiceByName("HealthCheckMetricsService");
    }
  }

  private static final class HealthCheckMetricsServiceFileDescriptorSupplier
      extends HealthCheckMetricsServiceBaseDescriptorSupplier {
    HealthCheckMetricsServiceFileDescriptorSupplier() {}
  }

  private static final class HealthCheckMetricsServiceMethodDescriptorSupplier
      extends HealthCheckMetricsServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    HealthCheckMetricsServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The lookup goes by the method name stored at construction, so the name must match the
      // proto's spelling, here streamMetrics.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * This uses the same lazy, locked creation as the method descriptor. Calling
   * getStreamMetricsMethod while holding the class lock is allowed, because Java monitors are
   * reentrant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (HealthCheckMetricsServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new HealthCheckMetricsServiceFileDescriptorSupplier())
              .addMethod(getStreamMetricsMethod())
              .build();
        }
      }
    }
    return result;
  }
}
