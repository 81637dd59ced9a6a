/*
 * Servlet filter that runs each non-static request under the account named by the request
 * attribute "sharedBy", then restores the thread's earlier account state once the rest of the
 * chain returns. Requests whose URI extension appears in the comma-separated "skip" init parameter
 * pass straight through with no switch.
 */
package com.adventnet.sas.share;

import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.security.filter.DBAssociator;

import java.io.IOException;
import java.util.HashSet;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The Filter class to set the threadVariables to the shared user
 *
 */
public class CollaborationFilter implements Filter {
    ServletContext sc;
    FilterConfig fc;
    private String skip=null;

    private static final Logger LOGGER = Logger.getLogger(CollaborationFilter.class.getName());
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        
        // Recorded for every request, static ones included, because it runs before the static
        // check.
        DBAssociator.setRequestURL((HttpServletRequest)req);
        if(isStaticResource((HttpServletRequest)req))
        {
            chain.doFilter(req, res);
            return;
        }
        
        Object obj = null;
     
	try{
            Object sharedBy = ((HttpServletRequest)req).getAttribute("sharedBy"); 
            LOGGER.fine("Shared by "+sharedBy);
            // obj stays null when there is no sharedBy attribute. The finally block then restores
            // nothing, and the thread keeps whatever state it had.
            if(sharedBy!=null)
                obj = setThreadLocalToSharedAccount(sharedBy);
            chain.doFilter(req, res);
	}
	finally{
            if(obj!=null)
               unSetThreadLocalToSharedAccount(obj);
	}

     }
    
     private Object setThreadLocalToSharedAccount(Object sharedBy) throws ServletException{
        Object obj = null;
        try{
        // A Long is taken as a generated id, and anything else is cast to String as a domain name.
        // Any other type fails the cast and surfaces as a ServletException.
        if(sharedBy!=null && sharedBy instanceof Long) {
            obj = SASThreadLocal.setThreadLocalForGeneratedId((Long)sharedBy);
        } else {
        	obj = SASThreadLocal.setThreadLocalForDomain((String)sharedBy);
        }
        }           
        catch(Exception ex){
            throw new ServletException(ex);
        } 
        return obj;    
     }
     
     private void unSetThreadLocalToSharedAccount(Object obj) throws ServletException{
        try{
            SASThreadLocal.setThreadLocal(obj);
        }           
        catch(Exception ex){
            throw new ServletException(ex);
        } 
     }  

    public void init(FilterConfig filterConfig) {
        this.fc = filterConfig;
        this.sc = filterConfig.getServletContext();
        this.skip = filterConfig.getInitParameter("skip");
    }

    // Releases the resources during server shutdown.
    public void destroy() {
        sc=null;
        fc=null;
    }
    
    private HashSet getSkip(){
        HashSet set = new HashSet();
        // Rebuilt on every request from the raw init parameter. Entries are not trimmed, so "png,
        // css" stores " css" with a leading space.
        String [] extentions = skip.split(",");
        for(int i=0;i<extentions.length;i++){
            String extn = extentions[i];
            set.add(extn);
        }
        return set;
    }
    
    private boolean isStaticResource(HttpServletRequest req)
    {   
        String url=req.getRequestURI();
        // The extension is the text after the last dot, so "/app/img/logo.png" gives "png", which
        // matches a skip of "png,css". A URI with no dot, such as "/home", is compared whole.
        String [] tokens = url.split("\\.");
        String extn = tokens[tokens.length-1];
        HashSet set = getSkip();

        return set.contains(extn);
    }
}
