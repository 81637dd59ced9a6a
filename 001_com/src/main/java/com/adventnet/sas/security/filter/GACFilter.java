/*
 * A servlet filter that first refuses users who hold a restricted role, then checks account status
 * for requests it does not skip. The restricted roles are read from the "restricted-roles"
 * configuration on every request, and a match ends the request with 411. A request whose URI
 * matches skipPattern, or any request when no pattern was configured, goes straight down the
 * chain. For the rest, the thread is set to the main database and isAccountActive is checked:
 * false gives 409 and an exception gives 401. The finally block always selects the main database
 * again. Unlike SASFilter and DBAssociator, this filter never switches to a user's domain.
 */
package com.adventnet.sas.security.filter;

import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

public class GACFilter implements Filter{

    static Pattern skipPattern = null;
    private static final int RESTRICTED_ROLE_RESPONSE_CODE = 411;
    private static final Logger LOGGER = Logger.getLogger(GACFilter.class.getName());

    @Override
    public void init(FilterConfig config) throws ServletException{
        String skip = config.getInitParameter("skip");
        if (skip != null && skip.length() != 0) {
            skipPattern = Pattern.compile(skip);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest hreq = (HttpServletRequest) request;
        HttpServletResponse hres = (HttpServletResponse) response;
        // The role check comes before the skip check, so a restricted user is refused even on URIs
        // that would be skipped.
        if (isUserRoleRestricted(hreq)) {
            hres.sendError(RESTRICTED_ROLE_RESPONSE_CODE, "Access denied !!!");
            return;
        }

        // Here a missing pattern means every request is skipped, which is the opposite of how
        // SASFilter and DBAssociator treat a missing pattern.
        if (skipPattern == null || skipPattern.matcher(hreq.getRequestURI()).matches()) {
            LOGGER.log(Level.FINE, "Skipping request static resource DA {0}", hreq.getRequestURI());
            chain.doFilter(request, response); return;
        }
        try {
            try {
                // The helper swallows its own exceptions, so the 401 branch is reached only when
                // isAccountActive or getThreadLocal throws.
                setToMainDatabase();
                if (!SASThreadLocal.isAccountActive()) {
                    hres.sendError(409, "Upgrade for your account is going on. Please try after sometime.");
                    return;
                }
                LOGGER.log(Level.FINE, "Set the threadlocal in SASFilter " + SASThreadLocal.getThreadLocal());
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while setting the ThreadLocal {0} ", e);
                hres.sendError(401, "Unauthorized access");
                return;
            }
            chain.doFilter(request, response);
        }
        catch (IOException ioe) {
            throw ioe;
        }
        catch (ServletException se) {
            throw se;
        }
        finally {
            // This also runs after the 409 and 401 returns and when the chain throws.
            setToMainDatabase();
        }
    }

    private static void setToMainDatabase() {
        try {
            SASThreadLocal.setToMainDatabase();
        } catch ( Exception e )  {
            // The exception is not passed to the logger, so only this message is recorded.
            LOGGER.log(Level.WARNING,"Exception in SASFilter while setting tlocal");
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Returns true at the first role the user holds. An empty role list always gives false.
     */
    private boolean isUserRoleRestricted(HttpServletRequest hreq) {
        List<String> restrictedRoles = getRestrictedRoles();
        LOGGER.log(Level.FINE, "Restricted roles - {0}", restrictedRoles);
        for(String role : restrictedRoles) {
            if(hreq.isUserInRole(role)) {
                LOGGER.log(Level.INFO, "Incoming user having the restricted role - {0}", role);
                return true;
            }
        }
        return false;
    }

    private List<String> getRestrictedRoles() {
        try {
            String values = Configuration.get("restricted-roles");
            if(!values.isEmpty()) {
                // "a,b" gives ["a", "b"]. split does not trim, so "a, b" yields " b" with a
                // leading space. An empty string gives the empty list below.
                return Arrays.asList(values.split(","));
            }
        } catch (Exception e) {
            // Any exception during the lookup is logged and leaves no role restricted.
            LOGGER.log(Level.WARNING, "Exception in GACFilter while fetching restricted roles.",e);
        }
        return new ArrayList<>();
    }
}
