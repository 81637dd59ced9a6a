/*
 * A servlet filter that lets a request reach the rest of the chain only after
 * SecurityUtil.verifySignature accepts it. While GridService.isStarting is set, every request
 * fails with a ServletException. A GridSecurityException leads to 401 with no body from this
 * filter. Any other exception, from verification or from the chain, goes to the container.
 */
package com.adventnet.sas.security.filter;

import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.GridService;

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

public class ZacApiFilter implements Filter{

    private static final Logger LOGGER = Logger.getLogger(ZacApiFilter.class.getName());

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest hreq = (HttpServletRequest)request;
        HttpServletResponse hres = (HttpServletResponse)response;
        if(GridService.isStarting){
            LOGGER.log(Level.INFO, "Application Server startup in progress. Throwing exception for URI : {0}", new Object[]{hreq.getRequestURI()});
            throw new ServletException("Application Server startup in progress. Not initialized yet....");
        }
        try{
            // Verification runs before the chain, so a request that fails it never reaches later
            // filters or the servlet.
            SecurityUtil.verifySignature(hreq);
            chain.doFilter(request, response);
        } catch (SecurityUtil.GridSecurityException e){
            hres.sendError(401, "Unauthorized access");
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        //No need
    }

    @Override
    public void destroy() {
        //No need
    }
}
