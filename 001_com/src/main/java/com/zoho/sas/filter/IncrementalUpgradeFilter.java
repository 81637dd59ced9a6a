package com.zoho.sas.filter;

import com.zoho.conf.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import redis.clients.jedis.util.MurmurHash;

/**
 * A servlet filter for redirecting the users to the respective servers based on their build
 * version during the incremental upgrade flow.
 */
public abstract class IncrementalUpgradeFilter implements Filter {

  private static final Logger LOGGER = Logger.getLogger(IncrementalUpgradeFilter.class.getName());

  private static final String INC_UPGRADE_COOKIE_HEADER = "IU_ACTIVE_COOKIE";
  private static final String INC_UPGRADE_BUILD_VERSION_HEADER = "IU_BUILD_VERSION";

  // List of all build version cookies used in different builds.
  private static final String INC_UPGRADE_COOKIES_PROP_KEY = "iu.build.version.cookies";

  // whether the preconfigured LB mode is enabled or not
  private static final String IAU_PRECONFIGURED_LB_MODE_KEY = "iau.preconfigured.lb.mode";


  private static final String IAU_COOKIE_NAME = "app.version";
  private static final String IAU_COOKIE_NAME_KEY = "iau.cookie.name";
  private static final String IAU_COOKIE_VALUE = "1";
  private static final String IAU_COOKIE_VALUE_KEY = "iau.cookie.value";

  /**
   * Entries are not trimmed, so "a, b" yields "a" and " b". An empty property leaves the list
   * empty, and deleteStaleCookies then deletes nothing.
   */
  private static final List<String> UPGRADE_COOKIE_LIST = new ArrayList<>();

  static {
    String upgradeCookies = Configuration.getString(INC_UPGRADE_COOKIES_PROP_KEY, "");
    if (!upgradeCookies.isEmpty()) {
      UPGRADE_COOKIE_LIST.addAll(Arrays.asList(upgradeCookies.split(",")));
    }
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
      throws IOException, ServletException {

    // Any failure here is only logged. The chain still runs, so IAU handling never blocks the
    // request.
    try {
      HttpServletRequest hreq = (HttpServletRequest) request;
      HttpServletResponse hresp = (HttpServletResponse) response;
      String userType = getUserEdition();
      Long zuid = getUserId();

      String activeCookie = getActiveCookie(hreq);
      String buildVersion = getBuildVersion(hreq);

      //Remove enabled cookies which is not related to current applicable cookies
      deleteStaleCookies(hreq, hresp, activeCookie);

      IncrementalUpgrade incUpgrade = new IncrementalUpgrade();

      if (isIauApplicable(hreq, activeCookie, buildVersion, userType, incUpgrade)) {
        fillIauInfo(hreq, userType, zuid, activeCookie, buildVersion, incUpgrade);
      }

      // redirect is decided only when the user lacks the active cookie with the current build
      // version, so the cookie is added once per build version.
      if (!incUpgrade.isEmpty() && incUpgrade.redirectUser()) {
        setCookie(response, incUpgrade);
      } else if (isPreconfiguredLbMode() && (!incUpgrade.isUpgraded(userType))) {
        //Delete stale cookie for preconfigured LB mode
        deleteStaleCookie(hreq, hresp);

      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception occurred while checking IAU details: ", e);
    }
    filterChain.doFilter(request, response);
  }

  private String getActiveCookie(HttpServletRequest hreq) {
    // In preconfigured LB mode the name comes from configuration and is never null. Otherwise it
    // comes from an upstream header that may be absent.
    return isPreconfiguredLbMode()
        ? Configuration.getString(IAU_COOKIE_NAME_KEY, IAU_COOKIE_NAME)
        : hreq.getHeader(INC_UPGRADE_COOKIE_HEADER);
  }

  private String getBuildVersion(HttpServletRequest hreq) {
    return isPreconfiguredLbMode() ?
        Configuration.getString(IAU_COOKIE_VALUE_KEY, IAU_COOKIE_VALUE) :
        hreq.getHeader(INC_UPGRADE_BUILD_VERSION_HEADER);
  }

  private void deleteStaleCookie(HttpServletRequest hreq, HttpServletResponse hresp) {
    Cookie[] cookies = hreq.getCookies();

    if (cookies == null) {
      return;
    }
    for (Cookie cookie : cookies) {
      if (Configuration.getString(IAU_COOKIE_NAME_KEY, IAU_COOKIE_NAME).equals(cookie.getName())) {
        deleteCookie(hreq, hresp, cookie);
        // Only the first matching cookie is expired.
        return;
      }
    }
  }


  /**
   * Set the build version cookie in the response.
   *
   * @param response      http response
   * @param incUpgrade incremental upgrade info
   */
  private void setCookie(ServletResponse response, IncrementalUpgrade incUpgrade) {
    String buildVersion = incUpgrade.getBuildVersion();
    String activeCookie = incUpgrade.getActiveCookie();

    Cookie cookie = new Cookie(activeCookie, buildVersion);
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    // Always Secure, so browsers send it back only over HTTPS. deleteCookie instead follows the
    // request scheme.
    cookie.setSecure(true);
    HttpServletResponse hresp = (HttpServletResponse) response;
    hresp.addCookie(cookie);
  }

  /**
   * Check the user request for build version cookies. If a known build version cookie's name does
   * not match the active build version cookie, then delete that cookie.
   *
   * @param hreq       http request
   * @param hresp      http response
   * @param activeCookie active build version cookie
   */
  private void deleteStaleCookies(HttpServletRequest hreq,
                                  HttpServletResponse hresp,
                                  String activeCookie) {
    Cookie[] cookies = hreq.getCookies();

    if (cookies != null && activeCookie != null) {
      for (Cookie cookie : cookies) {
        String cookieName = cookie.getName();
        if (UPGRADE_COOKIE_LIST.contains(cookieName) && !activeCookie.equals(cookieName)) {
          deleteCookie(hreq, hresp, cookie);
        }
      }
    }
  }

  /**
   * Changes the request's own Cookie object. The path must match the one used when setting it. Max
   * age 0 tells the browser to discard it.
   */
  private void deleteCookie(HttpServletRequest hreq, HttpServletResponse hresp, Cookie cookie) {
    cookie.setValue("removed");
    cookie.setPath("/");
    cookie.setSecure(hreq.getScheme().equals("https"));
    cookie.setMaxAge(0);
    hresp.addCookie(cookie);
  }

  /**
   * Check if additional incremental upgrade(IAU) information is required or not for this request
   * handling.
   *
   * @param hreq request
   * @param activeCookie active deployed base cookie in the server
   * @param buildVersion active deployed build version server
   * @param userType user's service type
   * @param incUpgrade incremental upgrade info
   * @return true  - If cookie, build version and user type are present and either:
   *            - in preconfigured LB mode, the user type has been upgraded, or
   *            - otherwise, an upgrade percentage header exists for the user type.
   *         false - If no cases mentioned above.
   */
  private boolean isIauApplicable(HttpServletRequest hreq,
                                  String activeCookie,
                                  String buildVersion,
                                  String userType,
                                  IncrementalUpgrade incUpgrade) {

    // A missing header or session value turns IAU off for this request.
    if (activeCookie == null || buildVersion == null || userType == null) {
      return false;
    }
    if (isPreconfiguredLbMode()) {
      if (!incUpgrade.isUpgraded(userType)) {
        return false;
      }
    } else {
      // For example, user type "pro" reads header "IU_PRO_UPGRADE_PERCENTAGE".
      if (hreq.getHeader("IU_" + userType.toUpperCase() + "_UPGRADE_PERCENTAGE") == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Find the IU information and populate it into the {@link IncrementalUpgrade} object.
   *
   * @param hreq request
   * @param userType user's service type
   * @param zuid user's id
   * @param activeCookie active deployed base cookie in the server
   * @param buildVersion active deployed build version server
   * @param incUpgrade incremental upgrade info
   */
  private void fillIauInfo(HttpServletRequest hreq,
      String userType,
      Long zuid,
      String activeCookie,
      String buildVersion,
      IncrementalUpgrade incUpgrade) {
    //Check if user already redirect to the corresponding build
    Cookie[] cookies = hreq.getCookies();
    // A user already holding the active cookie with this build version is left alone, and
    // incUpgrade stays empty.
    if (!isCookieSet(cookies, activeCookie, buildVersion)) {
      incUpgrade.setEmpty(false);
      incUpgrade.setActiveCookie(activeCookie);
      incUpgrade.setBuildVersion(buildVersion);
      incUpgrade.setRedirect(isIauCompletedForUser(hreq, userType, zuid, incUpgrade));
    }
  }

  private boolean isCookieSet(Cookie[] cookies, String activeCookie, String buildVersion) {
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (activeCookie.equals(cookie.getName()) && buildVersion.equals(cookie.getValue())) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isIauCompletedForUser(HttpServletRequest hreq,
                                        String userType,
                                        Long zuid,
                                        IncrementalUpgrade incUpgrade) {

    if(isPreconfiguredLbMode()) {
      return incUpgrade.isUpgraded(userType);
    }

    // The header is known to be non-null from isIauApplicable. A non-numeric value throws
    // NumberFormatException, which doFilter catches and logs.
    int percentage = Integer.parseInt(
        hreq.getHeader("IU_" + userType.toUpperCase() + "_UPGRADE_PERCENTAGE"));
    // At 100 every user is redirected, without hashing.
    if (percentage == 100) {
      return true;
    }
    // Bucket the user into 0-99 by hashing the user id
    MurmurHash mHash = new MurmurHash();
    Long hash = mHash.hash(String.valueOf(zuid));
    if (hash < 0) {
      hash = hash * (-1L);
    }
    int reminder = (int) (hash % 100);
    return reminder < percentage;
  }

  private boolean isPreconfiguredLbMode() {
    // Read on every call rather than cached.
    return Configuration.getBoolean(IAU_PRECONFIGURED_LB_MODE_KEY, "false");
  }

  /**
   * Get the user type from current session.
   *
   * @return user type
   */
  public abstract String getUserEdition();

  /**
   * Get the user id from current session.
   *
   * @return user id
   */
  public abstract Long getUserId();
}
