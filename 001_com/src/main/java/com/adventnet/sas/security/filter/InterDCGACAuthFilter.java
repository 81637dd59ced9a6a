/*
 * A servlet filter that lets a request through only if SecurityUtil.verifyPeerGACRequest accepts
 * it. Failures are reported as plain-text "key=value" lines in the response body, not as an HTTP
 * error status. Requests that arrive during startup get a ServletException instead.
 */
package com.adventnet.sas.security.filter;

import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.GridService;

import java.io.IOException;
import java.io.PrintWriter;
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

public class InterDCGACAuthFilter implements Filter{

    private static final Logger LOGGER = Logger.getLogger(InterDCGACAuthFilter.class.getName());

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest hreq = (HttpServletRequest)request;
        HttpServletResponse hres = (HttpServletResponse)response;
        // The writer is taken before the chain runs, so code further down must also write through
        // getWriter. The servlet API does not allow getOutputStream after getWriter has been
        // called.
        PrintWriter out = hres.getWriter();
        if(GridService.isStarting){
            LOGGER.log(Level.INFO, "Application Server startup in progress. Throwing exception for URI : {0}", new Object[]{hreq.getRequestURI()});
            throw new ServletException("Application Server startup in progress. Not initialized yet....");
        }
        try{
            SecurityUtil.verifyPeerGACRequest(hreq);
            chain.doFilter(request, response);
        } catch (SecurityUtil.GridSecurityException e) {
            out.println("errorCode=-105");
            out.println("errorMessage="+e.getMessage());
        } catch (Exception e){
            out.println("errorCode=-100");
            out.println("errorMessage="+e.getMessage());
        }
    }

    @Override
    public void init(FilterConfig fc) throws ServletException {
        //No need
    }

    @Override
    public void destroy() {
        //No need
    }
}
