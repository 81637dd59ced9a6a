/*
 * Makes an FTPS client connect through an HTTP proxy: initContext installs a socket factory whose
 * sockets first connect to the proxy, send CONNECT for the real host and port, and accept only a
 * 200 reply before the socket is handed back for use. Basic proxy credentials are added when a
 * username is set. initContext must be called before connecting; sockets created before the
 * factory is set connect directly.
 */
package com.zoho.datasources.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.SocketFactory;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPS client whose control and data connections are tunnelled through an HTTP proxy with CONNECT.
 */
public class FTPSHTTPClient extends FTPSClient
{
    /**
     * Fixed at construction; a null proxyUsername means no Proxy-Authorization header is sent.
     */
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;

    public FTPSHTTPClient(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, boolean isImplicit)
    {
        // isImplicit selects implicit TLS from the first byte or explicit TLS negotiated on the
        // control connection.
        super(isImplicit);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Makes every socket this client opens a tunnel through the proxy; TLS is then laid over the tunnel.
     */
    public void initContext()
    {
        setSocketFactory(new SocketFactory()
        {
            @Override
            public Socket createSocket()
            {
                // An unconnected socket; the caller's later connect goes through
                // TunnelSocket.connect.
                return new TunnelSocket();
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException
            {
                Socket socket = new TunnelSocket();
                // Socket.connect(SocketAddress) calls connect(endpoint, 0), so the override runs
                // with no timeout.
                socket.connect(new InetSocketAddress(host, port));
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort) throws IOException
            {
                // The local address and port are ignored, and the socket is bound by the system.
                return createSocket(host, port);
            }

            @Override
            public Socket createSocket(java.net.InetAddress host, int port) throws IOException
            {
                // The CONNECT line then names the numeric address, not a host name.
                return createSocket(host.getHostAddress(), port);
            }

            @Override
            public Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress localAddress, int localPort) throws IOException
            {
                return createSocket(address.getHostAddress(), port);
            }
        });
    }

    private class TunnelSocket extends Socket
    {
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException
        {
            InetSocketAddress target = (InetSocketAddress) endpoint;
            super.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
            String hostPort = target.getHostString() + ":" + target.getPort();
            StringBuilder request = new StringBuilder("CONNECT " + hostPort + " HTTP/1.1\r\nHost: " + hostPort + "\r\n");
            if (proxyUsername != null)
            {
                // A null password becomes empty, so user alice sends "alice:" encoded in Base64.
                String credentials = proxyUsername + ":" + (proxyPassword == null ? "" : proxyPassword);
                request.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
            }
            OutputStream out = getOutputStream();
            // The extra CRLF ends the request head.
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // Reads the reply head byte by byte, so no byte of the tunnelled stream is consumed.
            InputStream in = getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            // The end check comes before each read, so reading stops right after the blank line,
            // or earlier at end of stream.
            while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1)
            {
                head.append((char) b);
            }
            String status = head.toString().split("\r\n", 2)[0];
            // "HTTP/1.1 200 Connection established" passes; a reply such as "HTTP/1.1 407 Proxy
            // Authentication Required" closes the socket and raises an IOException that carries
            // the status line.
            if (!status.matches("HTTP/\\d\\.\\d 200.*"))
            {
                close();
                throw new IOException("HTTP proxy refused the tunnel to " + hostPort + ": " + status);
            }
        }
    }
}
