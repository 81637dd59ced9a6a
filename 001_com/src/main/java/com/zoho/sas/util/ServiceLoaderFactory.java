package com.zoho.sas.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * This class is to load the service providers for the parameterized type.
 *
 * @param <T> Type of the service
 */
public class ServiceLoaderFactory<T> {

	private Class<T> typeClass;
	
	/**
	 * Constructor
	 *
	 * @param typeClass Class of the service whose providers are loaded.
	 */
	public ServiceLoaderFactory(Class<T> typeClass) {
		this.typeClass = typeClass;
	}
	/**
	 * This method is used to get all the providers found for the typeClass.
	 *
	 * @return List of provider instances for the typeClass
	 */
	public List<T> getProviders() {	
		// Each call builds a new ServiceLoader, so providers are instantiated afresh and never
		// cached. An empty list means none are registered, and a provider that fails to load
		// throws ServiceConfigurationError during iteration.
		List<T> providers = new LinkedList<>();
		ServiceLoader<T> loader = ServiceLoader.load(typeClass);
		Iterator<T> iterator = loader.iterator();
		while (iterator.hasNext()) {
			T provider = iterator.next();	
			providers.add(provider);
		}
		return providers;
	}
}
