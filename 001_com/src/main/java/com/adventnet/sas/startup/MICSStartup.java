package com.adventnet.sas.startup;

import com.zoho.conf.Configuration;
import com.zoho.instrument.ma.FeatureTracker;
import com.zoho.instrument.ma.MICSConf;

/**
 * Once the server is up: sets the in-product analytics settings (com.zoho.mics.* keys) and
 * starts feature tracking when conf/SAS/mi-feature-tracker.xml exists.
 */
public class MICSStartup implements StartupNotifierInterface {

	@Override
	public void notifyStartup() throws Exception {
		MICSConf.setServiceID(Configuration.getString("com.zoho.mics.serviceid"));
		MICSConf.setJSStaticDomain(Configuration.getString("com.zoho.mics.staticdomain"));
		MICSConf.setInproductDomain(Configuration.getString("com.zoho.mics.inproductdomain"));
		MICSConf.setInproductStaticVersion(Configuration.getString("com.zoho.mics.inproductstaticversion"));
		FeatureTracker.initialize();
	}
}
