/*
 * A servlet filter that points SASThreadLocal at the signed-in user's database for each request
 * that does not match the skip pattern, and resets it to the main database afterwards. doFilter
 * refuses all requests while GridService.isStarting. It then selects the main database, and if a
 * principal is present it calls getDBName: a missing account status gives 409, and any exception
 * while mapping gives 401. When mapping succeeds, the instrumentation request gets the customer id
 * and, through setRequestURL (which SASFilter also calls), the URL and IAM ids. Only then does the
 * chain run. skipPattern and serviceName are static, so the most recent init applies to every
 * instance.
 */
package com.adventnet.sas.security.filter;

import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.server.GridService;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MIConfConsumer;
import com.zoho.instrument.Request;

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

/**
 * Filter used for getting appropriate database connection for every request.
 */
public class DBAssociator implements Filter {
    private static final Logger LOGGER = Logger.getLogger(DBAssociator.class.getName());
    static Pattern skipPattern = null;
    static String serviceName = null;

    @Override
    public void init(FilterConfig config) throws ServletException {
        String skip = config.getInitParameter("skip");
        // If skip is absent or empty, skipPattern stays null and no request is skipped.
        if (skip != null && skip.length() != 0) {
            skipPattern = Pattern.compile(skip);
        }
        serviceName = config.getInitParameter("serviceName");
    }

    private String getDBName(String loginName,HttpServletRequest hreq) throws Exception{
        LOGGER.log(Level.FINE, "DBAssociator - Login Name {0}", loginName);
        // The switch happens only when the request has no sharedBy attribute or the user has the
        // SASAdmin role. Otherwise the thread stays on the main database that doFilter selected,
        // and the active check below runs against that.
        if(hreq.getAttribute("sharedBy") == null || hreq.isUserInRole("SASAdmin")){
            SASThreadLocal.setThreadLocalForDomain(loginName);
        }
        if (SASThreadLocal.isAccountActive()) {
            return loginName;
        }
        // For an inactive account the thread is pointed back at the main database before null is
        // returned, so the 409 response from doFilter is not sent while the account's database is
        // selected.
        SASThreadLocal.setToMainDatabase();
        return null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        LOGGER.log(Level.FINE, "DBAssociator - SASThreadLocal setting");
        HttpServletRequest hreq = (HttpServletRequest) request;
        HttpServletResponse hres = (HttpServletResponse) response;
        //To support utf-8 encoding
        hreq.setCharacterEncoding("UTF-8");
        // The startup check comes before the skip check, so even URIs that match the skip pattern
        // fail with a ServletException during startup.
        if (GridService.isStarting) {
            LOGGER.info("URI ===> " + hreq.getRequestURI());
            throw new ServletException("Application Server not initialized yet....");
        }

        if (skipPattern != null && skipPattern.matcher(hreq.getRequestURI()).matches()) {
            LOGGER.log(Level.FINE, "Skipping request static resource DA {0}", hreq.getRequestURI());
            chain.doFilter(request, response); return;
        }

        try {
            try {
                // Selecting the main database first means a request with no principal runs the
                // chain against the main database.
                SASThreadLocal.setToMainDatabase();
                Principal pr = hreq.getUserPrincipal();
                if (pr != null) {
                        String pr_name = pr.getName();
                        String dName=  getDBName(pr_name,hreq);
                        if(dName == null){
                            hres.sendError(409, "Upgrade for your account is going on. Please try after sometime.");
                            return;
                        }
                    }
                LOGGER.log(Level.FINE, "DB Mapped to {0}", SASThreadLocal.getThreadLocal());
            } catch (Exception e) {
                // An exception from reading the principal or from getDBName ends the request with
                // 401, and the chain never runs.
                LOGGER.log(Level.WARNING, "Exception while setting the ThreadLocal {0} ", e);
                hres.sendError(401, "Unauthorized access");
                return;
            }
            // Instrumentation details are added only after the database mapping has succeeded.
            MIConfConsumer.addCustomerIDToRequest();
            setRequestURL(hreq);
            chain.doFilter(request, response);
        } catch(ServletException ex) {
            throw ex;
        }
        catch(IOException ex) {
            throw ex;
        }
        finally {
            try {
                // The finally block resets the thread after 409 and 401 returns and when the chain
                // throws. A failure here is only logged, so it does not replace the request's
                // outcome.
                SASThreadLocal.setToMainDatabase();
            } catch(Exception e) {
                LOGGER.log(Level.WARNING,"",e);
            }
        }
    }

    /**
     * Does nothing when no instrumentation request is active. The URL is set before the IAM ids
     * are parsed, so a bad id still leaves the URL recorded.
     */
    public static void setRequestURL(HttpServletRequest hreq){
        try {
            Request req = InstrumentManager.getCurrentRequest();
            if (req == null) {
                return;
            }
            String url = (String) hreq.getAttribute("ZSEC_URL_UNIQUE_PATH");
            if (url != null) {
                req.setURL(url);
            }

            String zuid = (String) hreq.getAttribute("IAM_ZUID");
            String orgid = (String) hreq.getAttribute("IAM_ZOID");
            if(zuid != null) {
                // The attribute is parsed with Long.valueOf, so "123" becomes 123. A non-numeric
                // value throws NumberFormatException, and the Throwable catch below logs it.
                req.setIAMId(Long.valueOf(zuid));
            }
            if(orgid != null) {
                req.setOrgId(Long.valueOf(orgid));
            }
            req.hasCrossedSF();

        } catch (Throwable excp) {
            LOGGER.log(Level.WARNING, "Exception in SASFilter while adding url to instrument request", excp);
        }
    }

    @Override
    public void destroy() {
        //nothing to do
    }
}
