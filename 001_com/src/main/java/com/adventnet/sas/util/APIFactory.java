/*
 * Each getter creates its bean on the first call and returns that same object on every later call.
 * All getters are static synchronized methods, so they share the class lock, and two threads
 * racing on a first call still create only one bean.
 */
package com.adventnet.sas.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.sas.audit.AuditBean;
import com.adventnet.sas.audit.AuditLocal;
import com.adventnet.sas.provisioning.ProvisioningBean;
import com.adventnet.sas.provisioning.ProvisioningRemote;
import com.adventnet.sas.provisioning.sitereplication.SiteReplicationBean;
import com.adventnet.sas.provisioning.sitereplication.SiteReplicationRemote;
import com.adventnet.sas.server.GridBean;
import com.adventnet.sas.server.GridRemote;
import com.adventnet.sas.signup.SignupBean;
import com.adventnet.sas.signup.SignupLocal;

/**
 * Hands out the grid's beans. They run in this server, so each is one shared instance;
 * other names go to the framework's bean lookup.
 */
public class APIFactory {

	/**
	 * Each field stays null until its getter first runs. Nothing here ever resets it afterwards.
	 */
	private static GridRemote gridRemote;
	private static AuditLocal auditLocal;
	private static ProvisioningRemote provisioningRemote;
	private static SiteReplicationRemote siteReplicationRemote;
	private static SignupLocal signupLocal;

	/**
	 * Because the lock is shared, a slow bean constructor also delays the other four getters while
	 * it runs.
	 */
	public static synchronized GridRemote getGridRemote() {
		if (gridRemote == null) {
			gridRemote = new GridBean();
		}
		return gridRemote;
	}

	public static synchronized AuditLocal getAuditLocal() {
		if (auditLocal == null) {
			auditLocal = new AuditBean();
		}
		return auditLocal;
	}

	public static synchronized ProvisioningRemote getProvisioningRemote() {
		if (provisioningRemote == null) {
			provisioningRemote = new ProvisioningBean();
		}
		return provisioningRemote;
	}

	public static synchronized SiteReplicationRemote getSiteReplicationRemote() {
		if (siteReplicationRemote == null) {
			siteReplicationRemote = new SiteReplicationBean();
		}
		return siteReplicationRemote;
	}

	public static synchronized SignupLocal getSignupLocal() {
		if (signupLocal == null) {
			signupLocal = new SignupBean();
		}
		return signupLocal;
	}

	/**
	 * Nothing is cached here: every call goes to BeanUtil.lookup, and its result or exception
	 * passes through unchanged.
	 */
	public static Object beanLookup(String beanName) throws Exception {
		return BeanUtil.lookup(beanName);
	}
}
