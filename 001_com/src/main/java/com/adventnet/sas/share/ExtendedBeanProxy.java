/*
 * Bean proxy that runs each call in the context of a target account given by dist. setParams
 * accepts a String domain, a Long generated id, or a CodeBlock when Mickey-lite compatibility
 * allows it. invoke switches the thread to that account, checks that the account is active and
 * that the caller may reach it, calls the bean, and then restores the thread state it saved.
 */
package com.adventnet.sas.share;

import com.adventnet.mfw.bean.BeanProxy;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.startup.MickeyliteCompatibilityChecker;
import com.zoho.mickey.api.CodeBlock;

import java.lang.reflect.Method;

public class ExtendedBeanProxy extends BeanProxy {
    private Object dist;
    private int operation;
    
    @Override
    public void setParams(Object obj,int txn,Object dist,int operation)throws Exception{
        this.dist=dist;
        this.operation=operation;
        
        if (!(dist instanceof String) && !(dist instanceof Long)){
            // Checking for mickey-lite compatibility
            if (!MickeyliteCompatibilityChecker.isCodeBlockCompatible()) {
                throw new Exception("dist should be either String or Long");
            }
            //Checking and allowing CodeBlock object to be created.
            else if (!(dist instanceof CodeBlock)) {
                throw new Exception("dist should be either String or Long or CodeBlock");
            }
        }
		// Generated ids are refused under multi-grid deployment, so only domain names can address
		// another space there.
		if (dist instanceof Long && DSParams.is_multi_grid) {
            throw new Exception("With multi grid deployment enabled generated id's cannot be used for another space lookup");
        }
        if(dist==null) {
            throw new Exception("dist cannot be null");
        }
        super.setParams(obj,txn,dist,operation);
    }
    
     @Override
     public Object invoke(Object proxy, Method m, Object[] args)throws Throwable {
         Object oldTL = null;
         try {
             // CodeBlock targets skip the account switch and the access checks. The current state
             // is saved only so that the finally block restores it rather than falling back to the
             // main database.
             boolean instanceOfCB = MickeyliteCompatibilityChecker.isCodeBlockCompatible() && dist instanceof CodeBlock;
             if(dist==null || instanceOfCB) {
                 oldTL = SASThreadLocal.getThreadLocal();
                 return super.invoke(proxy,m,args);
             }
             // The caller's identity is read before the switch, because afterwards getUserId and
             // isMainDBThread describe the target account.
             Long inCommingUserId=SASThreadLocal.getUserId();
             boolean incomingThreadIsMainDBThread = SASThreadLocal.isMainDBThread();
             if(dist instanceof String){
                 oldTL=SASThreadLocal.setThreadLocalForDomain((String)dist);
             } else {
                 oldTL = SASThreadLocal.setThreadLocalForGeneratedId((Long)dist);
             }
             if(!SASThreadLocal.isAccountActive()){
                 throw new RuntimeException("Upgrade is going on for the account "+dist+". Please try after sometime.");
             }
             boolean isMainDBThread = SASThreadLocal.isMainDBThread();
             Long userId=SASThreadLocal.getUserId();
             // A caller that is not on the main database may not use the proxy to reach it. A
             // main-database caller may target any account, subject to the access check below.
             if( !incomingThreadIsMainDBThread && isMainDBThread) {
                 throw new RuntimeException("User with userId = "+inCommingUserId + " is not allowed to access jbossdb information");
             }
             if(!BeanUtil.getAccessControl().isResourceAllowed(inCommingUserId,userId,dist,operation)) {
                 throw new RuntimeException("User with userId = "+userId+" is not allowed to access Resource = "+ dist + " for operation of type = "+ operation);
             }
             return super.invoke(proxy,m,args);
         } catch (Throwable th) {
             // If the switch itself failed, oldTL is still null. Capturing the current state here
             // makes the finally block restore it instead of moving the thread to the main
             // database.
             if(oldTL == null) {
                 oldTL =  SASThreadLocal.getThreadLocal();
             }
             throw th;
         } finally {
             // If no state was saved, oldTL is null and the thread ends on the main database.
             if(oldTL != null){
                 SASThreadLocal.setThreadLocal(oldTL);
             } else {
                 SASThreadLocal.setToMainDatabase();
             }
         }
     }
}
