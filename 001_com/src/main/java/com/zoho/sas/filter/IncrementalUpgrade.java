package com.zoho.sas.filter;

import com.zoho.conf.Configuration;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class encapsulates the incremental upgrade (IAU) information, which controls the upgrade
 * flow of an user.
 */
class IncrementalUpgrade {

  private static final String IAU_UPGRADED_USER_TYPES_KEY = "iau.upgraded.user.types";

  /**
   * Stays true until fillIauInfo fills the other fields, so callers check it before reading them.
   */
  private boolean empty = true;
  private boolean redirect = false;
  private String activeCookie;
  private String buildVersion;

  private List<String> currentUserTypes;

  /**
   * Constructor. Finds the user types for which the IAU flow has completed.
   */
  IncrementalUpgrade() {
    // With the default empty value, split yields a single empty entry, so no real user type ever
    // matches.
    String userTypes = Configuration.getString(IAU_UPGRADED_USER_TYPES_KEY, "");
    // Entries are trimmed and upper-cased, and isUpgraded upper-cases its argument, so " pro" in
    // the config matches "Pro".
    currentUserTypes = Stream.of(userTypes.split(","))
                             .map(String::trim).map(String::toUpperCase)
                             .collect(Collectors.toList());
  }

  boolean isEmpty() {
    return empty;
  }

  void setEmpty(boolean empty) {
    this.empty = empty;
  }

  boolean redirectUser() {
    return redirect;
  }

  void setRedirect(boolean redirect) {
    this.redirect = redirect;
  }

  String getActiveCookie() {
    return activeCookie;
  }

  void setActiveCookie(String activeCookie) {
    this.activeCookie = activeCookie;
  }

  String getBuildVersion() {
    return buildVersion;
  }

  void setBuildVersion(String buildVersion) {
    this.buildVersion = buildVersion;
  }

  /**
   * Check if upgrade (IAU) is completed for specified user type.
   *
   * @param userType user type
   * @return true  - if iau flow has completed for the specified user type w.r.t the current
   *         deployment/incremental upgrade build.
   *         false - if iau flow has not completed for the specified user type w.r.t the current
   *         deployment/incremental upgrade build.
   */
  boolean isUpgraded(String userType) {
    // A null user type throws NullPointerException.
    return currentUserTypes.contains(userType.toUpperCase());
  }
}
