/*
 * Stand-in for the gRPC helper library's ServerBuilder (com.zoho.grpc), which can't be had.
 */
package com.zoho.grpc;

import io.grpc.BindableService;
import io.grpc.Server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a gRPC server on a port: plain, or mutual TLS from certificate files. The served gRPC
 * library has no transport bundled here, so build() needs a transport (for example grpc-netty) on
 * the class path; mutual TLS needs grpc-netty as well.
 */
public class ServerBuilder {

	private final int port;
	private final File cert;
	private final File key;
	private final File ca;
	private final List<BindableService> services = new ArrayList<>();
	private final List<String> trustedServices = new ArrayList<>();
	private boolean authorization;

	private ServerBuilder(int port, File cert, File key, File ca) {
		this.port = port;
		this.cert = cert;
		this.key = key;
		this.ca = ca;
	}

	public static ServerBuilder newSimpleServerBuilder(int port) {
		return new ServerBuilder(port, null, null, null);
	}

	public static ServerBuilder newMutualSecureServerBuilder(int port, File cert, File key, File ca, boolean reload, long reloadHours) {
		return new ServerBuilder(port, cert, key, ca);
	}

	public ServerBuilder enableAuthorization() {
		authorization = true;
		return this;
	}

	public ServerBuilder addTrustedService(String name) {
		trustedServices.add(name);
		return this;
	}

	public ServerBuilder addService(BindableService service) {
		services.add(service);
		return this;
	}

	public Server build() throws java.io.IOException {
		io.grpc.ServerBuilder<?> b;
		if (cert != null) {
			b = io.grpc.Grpc.newServerBuilderForPort(port, io.grpc.TlsServerCredentials.newBuilder().keyManager(cert, key).trustManager(ca)
					.clientAuth(authorization ? io.grpc.TlsServerCredentials.ClientAuth.REQUIRE : io.grpc.TlsServerCredentials.ClientAuth.OPTIONAL).build());
		} else {
			b = io.grpc.ServerBuilder.forPort(port);
		}
		for (BindableService s : services) {
			b.addService(s);
		}
		return b.build();
	}
}
