package com.zoho.sas.filter;

import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.appserver.LbHealthCheck;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers health checks itself and never continues the chain. The body starts with "sastrue" or
 * "sasfalse".
 */
public class ServerHealthCheckFilter implements Filter {

  private static final Logger LOGGER = Logger.getLogger(ServerHealthCheckFilter.class.getName());

  public static final int RW_AVAILABLE_CODE = 200;
  /**
   * Used as the success code when the app is read-only or this grid is not the master grid.
   */
  public static final int RO_AVAILABLE_CODE = 300;

  private static final int UNAVAILABLE_CODE = 503;

  private static final String HEALTH_PATH_A = "/_app/health/a";
  private static final String HEALTH_PATH_B = "/_app/health/b";

  private static final String UPSTREAM_A_KEY = "app.health.a";
  private static final String UPSTREAM_B_KEY = "app.health.b";
  private static final boolean DEFAULT_UPSTREAM_STATUS = true;

  private static final String APP_HEALTH_CLASS_KEY = "at.app.health.class";

  /**
   * Indicator metrics for LB health check status.
   */
  private static LbHealthCheck lbHealthCheck = new LbHealthCheck();

  /**
   * The response code for successful health check.
   */
  private int successCode = 0;

  private SoftkillWatcher softkillWatcher;

  /**
   * App health monitor.
   *
   * Optional monitor loaded from the configured class. If the monitor throws an exception, the
   * health check responds as unavailable.
   */
  private AppHealth appHealth;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    successCode = (!Configuration.isAppReadOnly && SiteReplicationUtil.isMasterGrid()) ?
                  RW_AVAILABLE_CODE : RO_AVAILABLE_CODE;

    LOGGER.log(Level.INFO, "Response code is set as: {0}", successCode);
    softkillWatcher = new SoftkillWatcher(successCode, UNAVAILABLE_CODE);

    loadAppHealthMonitor();

    // Not reached if the monitor class fails to load, because init throws first.
    lbHealthCheck.setServerStartupTime(System.currentTimeMillis());
  }

  /**
   * Load app health monitor class.
   *
   * @throws ServletException when exception occurred while loading the class.
   */
  private void loadAppHealthMonitor() throws ServletException {
    // An unset or empty key means no monitor. A configured class that cannot be loaded fails init.
    String appHealthClass = com.zoho.conf.Configuration.getString(APP_HEALTH_CLASS_KEY);
    if (appHealthClass != null && !appHealthClass.isEmpty()) {
      try {
        Class<?> monitorClass = Class.forName(appHealthClass);
        appHealth = (AppHealth) monitorClass.getDeclaredConstructor().newInstance();
        LOGGER.log(Level.INFO, "Loaded app health monitor class {0}", appHealthClass);
      } catch (Exception e) {
        String errorMessage = String.format(
            "App health monitor class %s configured in CE key %s could not be loaded.",
            appHealthClass, APP_HEALTH_CLASS_KEY);
        LOGGER.log(Level.CONFIG, errorMessage);
        throw new ServletException(errorMessage, e);
      }
    }
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) resp;

    // internalcheck reports only whether the grid has started, skipping the softkill, the disable
    // flag and the app monitor. te_internalcheck always reports success.
    if (req.getParameter("internalcheck") != null) {
      writeResponse(response, successCode, GridService.isStarted);
    } else if (req.getParameter("te_internalcheck") != null) {
      writeResponse(response, successCode, true);
    } else if (isServerStarted(request)) {
      checkAppHealth(request, response);
    } else {
      writeResponse(response, UNAVAILABLE_CODE, false);
    }
    //The chain is not continued; this filter writes the response itself
  }

  /**
   * Check whether the app is healthy or not.
   *
   * If the app is healthy, then this method will write success status code and message in the
   * response. Otherwise, it writes the unavailable status code with the exception info.
   *
   * @param request  app's servlet request
   * @param response app's servlet response
   * @throws IOException when any exceptions while writing in the response
   */
  private void checkAppHealth(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    try {
      if (appHealth != null) {
        LOGGER.log(Level.FINEST, "Checking app health ...");
        // A monitor signals an unhealthy app by throwing. It may also set headers, as
        // ResourceMonitor does.
        appHealth.monitor(request, response);
        LOGGER.log(Level.FINEST, "App is healthy.");
      }
      writeResponse(response, successCode, true);
    } catch (Exception e) {
      LOGGER.log(Level.FINE, "App health check failed", e);
      writeResponse(response, UNAVAILABLE_CODE, false, e);
    }
  }

  /**
   * Write the response.
   *
   * @param response   http response
   * @param statusCode status code
   * @param status     status
   * @throws IOException when error occurred while writing the response.
   */
  private void writeResponse(HttpServletResponse response, int statusCode, boolean status)
      throws IOException {
    response.setStatus(statusCode);
    response.getWriter().write("sas" + status);
  }

  /**
   * Write the response with exception.
   *
   * The {@code sas<status>} message is followed by the status code and the exception info.
   *
   * @param response   http response
   * @param statusCode status code
   * @param status     status
   * @param e          app health monitor exception.
   * @throws IOException when error occurred while writing the response.
   */
  private void writeResponse(HttpServletResponse response,
      int statusCode,
      boolean status,
      Exception e) throws IOException {
    // For example: "sasfalse", then "503", then the exception's toString, on separate lines.
    String message = String.format("sas%s\n%s\n%s", status, statusCode, e);
    response.setStatus(statusCode);
    response.getWriter().write(message);
  }

  @Override
  public void destroy() {
    softkillWatcher.stop();
  }

  private boolean isServerStarted(HttpServletRequest request) {
    String remoteAddr = request.getRemoteAddr();
    // Requests from the server's own address are not counted as LB checks.
    if (!GridService.localAddress.equals(remoteAddr))
    {
      lbHealthCheck.setLbCheckTime(System.currentTimeMillis());
      lbHealthCheck.setLbCheckCounter(remoteAddr);
    }

    // A softkill and the disable flag both report unavailable before the path-specific check runs.
    if (softkillWatcher.isKilled()) {
      return false;
    }
    String reqKey = "com.adventnet.sas.disableRequests";
    // True only when the JVM system property equals "true", ignoring case.
    boolean reqDisabled = Boolean.getBoolean(reqKey);
    if (reqDisabled) {
      return false;
    }
    return validate(request.getServletPath());
  }

  private boolean validate(String requestPath) {
    if (requestPath.equals(HEALTH_PATH_A)) {
      return validateUpstream(UPSTREAM_A_KEY);
    }
    if (requestPath.equals(HEALTH_PATH_B)) {
      return validateUpstream(UPSTREAM_B_KEY);
    }
    return GridService.isStarted;
  }

  private boolean validateUpstream(String upstreamConfKey) {
    // Lets one upstream's path be taken out through configuration while the grid is still started.
    // Unset keys default to available.
    if (com.zoho.conf.Configuration.getBoolean(upstreamConfKey, DEFAULT_UPSTREAM_STATUS)) {
      return GridService.isStarted;
    }
    return false;
  }

  public static LbHealthCheck getLBHealthCheckMetrics() {
    return lbHealthCheck;
  }
}
