/*
 * Stand-in for the app framework's BeanUtil (com.adventnet.mfw.bean), which can't be had.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.conf.Configuration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

/**
 * Beans by name. The persistence beans (Persistence, PersistenceLite, PurePersistenceLite,
 * TEPersistence, and their "-NT" forms that work outside the caller's transaction) are built in; any other bean's class is the configuration value "bean.NAME",
 * its settings "bean.NAME.PROPERTY". Looked up with a space (dist), the bean is called through the
 * proxy class "bean.proxy.class" (default BeanProxy).
 */
public class BeanUtil {

	private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

	public static Object lookup(String beanName) throws Exception {
		Object bean = BEANS.get(beanName);
		if (bean == null) {
			synchronized (BEANS) {
				bean = BEANS.get(beanName);
				if (bean == null) {
					bean = create(beanName);
					BEANS.put(beanName, bean);
				}
			}
		}
		return bean;
	}

	private static Object create(String beanName) throws Exception {
		String cls = Configuration.getString("bean." + beanName);
		if (cls == null) {
			if (beanName.endsWith("Persistence") || beanName.endsWith("PersistenceLite")) {
				return new Persistence.Impl();
			}
			if (beanName.endsWith("Persistence-NT") || beanName.endsWith("PersistenceLite-NT")) {
				return nonTransactional((Persistence) lookup(beanName.substring(0, beanName.length() - 3)));
			}
			throw new IllegalArgumentException("No bean named " + beanName);
		}
		Object bean = Class.forName(cls).getDeclaredConstructor().newInstance();
		if (bean instanceof Initializable) {
			((Initializable) bean).initialize(beanConfiguration(beanName));
		}
		return bean;
	}

	/** A persistence bean ("NAME-NT") whose calls run outside the caller's transaction, each committed on its own. */
	private static Persistence nonTransactional(Persistence p) {
		return (Persistence) Proxy.newProxyInstance(Persistence.class.getClassLoader(), new Class<?>[] {Persistence.class}, (proxy, m, args) -> {
			TransactionManager tm = DataAccess.getTransactionManager();
			Transaction t = tm.suspend();
			try {
				return m.invoke(p, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			} finally {
				if (t != null) {
					tm.resume(t);
				}
			}
		});
	}

	/** BeanProperties rows (PROPERTY, VALUE) of the bean's settings. */
	static DataObject beanConfiguration(String beanName) throws Exception {
		DataObject dobj = new WritableDataObject();
		String prefix = "bean." + beanName + ".";
		for (String key : Configuration.keys()) {
			if (key.startsWith(prefix)) {
				Row r = new Row("BeanProperties");
				r.set("PROPERTY", key.substring(prefix.length()));
				r.set("VALUE", Configuration.getString(key));
				dobj.addRow(r);
			}
		}
		return dobj;
	}

	/** The bean, called on behalf of the given space. */
	public static Object lookup(String beanName, Object dist) throws Exception {
		Object bean = lookup(beanName);
		if (bean.getClass().getInterfaces().length == 0) {
			return bean;
		}
		BeanProxy handler = (BeanProxy) Class.forName(Configuration.getString("bean.proxy.class", BeanProxy.class.getName())).getDeclaredConstructor().newInstance();
		handler.setParams(bean, BeanProxy.TXN_REQUIRED, dist, 0);
		return Proxy.newProxyInstance(bean.getClass().getClassLoader(), bean.getClass().getInterfaces(), handler);
	}

	/** The access control of bean calls: the class "bean.accesscontrol.class", else every call is allowed. */
	public static AccessControl getAccessControl() throws Exception {
		String cls = Configuration.getString("bean.accesscontrol.class");
		return cls == null ? (caller, owner, dist, op) -> true : (AccessControl) Class.forName(cls).getDeclaredConstructor().newInstance();
	}
}
