package com.zoho.sas.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementations are created by class name through their no-argument constructor; throwing marks
 * the app unavailable.
 */
public interface AppHealth {

  /**
   * This method checks whether the app is healthy/responsive or not. If the app is not healthy,
   * this method throws exception.
   *
   * @param request  servlet request
   * @param response servlet response
   */
  void monitor(HttpServletRequest request, HttpServletResponse response);
}
