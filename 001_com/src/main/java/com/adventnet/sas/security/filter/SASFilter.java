/*
 * A servlet filter that maps each request that does not match the skip pattern to a database
 * through SASThreadLocal, runs the chain, and then resets to the main database. If a principal is
 * present, the target comes from the request's sharedBy attribute when it is set. A Long is taken
 * as a generated id, which is refused under multi-grid deployment, and a String is taken as a
 * domain. Without sharedBy, the principal name is used as the domain. An inactive account gives
 * 409 and any exception while mapping gives 401. A successful mapping then records the customer id
 * and request URL for instrumentation. setClusterIp copies the mapped cluster IP into the
 * "clusterIp" request attribute.
 */
package com.adventnet.sas.security.filter;

import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.server.GridService;
import com.zoho.instrument.MIConfConsumer;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SASFilter implements Filter {
    static Pattern skipPattern = null;
    private static final Logger LOGGER = Logger.getLogger(SASFilter.class.getName());
    @Override
    public void init(FilterConfig config) throws ServletException {
        String skip = config.getInitParameter("skip");
        if (skip != null && skip.length() != 0) {
            skipPattern = Pattern.compile(skip);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The encoding is set before any other step, so it also applies to skipped requests and to
        // those refused during startup.
        request.setCharacterEncoding("UTF-8");
        HttpServletRequest hreq = (HttpServletRequest) request;
        HttpServletResponse hres = (HttpServletResponse) response;
        if (GridService.isStarting) {
            LOGGER.info("URI ===> " + hreq.getRequestURI());
            throw new ServletException("Application Server not initialized yet....");
        }

        // With no skip pattern no request is skipped; every request is mapped.
        if (skipPattern != null && skipPattern.matcher(hreq.getRequestURI()).matches()) {
            LOGGER.log(Level.FINE, "Skipping request static resource DA {0}", hreq.getRequestURI());
            chain.doFilter(request, response); return;
        }
        try {
            try {
                setToMainDatabase();
                Principal pr = hreq.getUserPrincipal();
                if (pr != null) {
                    LOGGER.log(Level.FINE, "Principal not null ", hreq.getAttribute("sharedBy"));
                        if(hreq.getAttribute("sharedBy") != null){
                            Object obj = hreq.getAttribute("sharedBy");
                            // A Long sharedBy of 5 maps to generated id 5, and a String "acme"
                            // maps to domain acme. Any other type fails the String cast, which
                            // ends in 401.
                            if(obj instanceof Long) {
                                if (DSParams.is_multi_grid) {
                                    // The exception is thrown inside the try, so under multi-grid
                                    // a Long sharedBy always ends the request with 401.
                                    throw new Exception("With multi grid deployment enabled generated id's cannot be used for another space lookup. "
                                            + "Here sharedBy is set to "+obj);
                                }
                                SASThreadLocal.setThreadLocalForGeneratedId((Long) obj);
                            } else {
                                SASThreadLocal.setThreadLocalForDomain((String) obj);
                            }
                        }else{
                            String dsName = pr.getName();
                            LOGGER.log(Level.FINE, "Principal set for: {0}", dsName);
                            SASThreadLocal.setThreadLocalForDomain(dsName);
                        }
                        // The active check runs only when a principal exists. Anonymous requests
                        // stay on the main database.
                        if (!SASThreadLocal.isAccountActive()) {
                            hres.sendError(409, "Upgrade for your account is going on. Please try after sometime.");
                            return;
                        }
                    }
                LOGGER.log(Level.FINE, "Set the threadlocal in SASFilter " + SASThreadLocal.getThreadLocal());
            } catch (Exception e) {
                // The chain does not run after a 401, but the outer finally still resets the
                // thread.
                LOGGER.log(Level.WARNING, "Exception while setting the ThreadLocal {0} ", e);
                hres.sendError(401, "Unauthorized access");
                return;
            }

            MIConfConsumer.addCustomerIDToRequest();
            // This uses DBAssociator's shared helper, so instrumentation fields are filled the
            // same way in both filters.
            DBAssociator.setRequestURL(hreq);
            chain.doFilter(request, response);
        }
        catch (IOException ioe) {
            throw ioe;
        }
        catch (ServletException se) {
            throw se;
        }
        finally {
            try {
                // The finally block resets the thread after every path, including the 409 and 401
                // returns and exceptions thrown from the chain. A failure here is only logged.
                SASThreadLocal.setToMainDatabase();
            } catch(Exception e) {
                LOGGER.log(Level.WARNING,"",e);
            }
        }
    }

    private static void setToMainDatabase() {
        try {
            SASThreadLocal.setToMainDatabase();
        } catch ( Exception e )  {
            LOGGER.log(Level.WARNING,"Exception in SASFilter while setting tlocal");
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * This reads from the current SASThreadLocal, so it must be called after this filter has
     * mapped the request. Any exception goes to the caller.
     */
    public static void setClusterIp(HttpServletRequest hreq) throws Exception{
        hreq.setAttribute("clusterIp", SASThreadLocal.getClusterIp());
    }

}
