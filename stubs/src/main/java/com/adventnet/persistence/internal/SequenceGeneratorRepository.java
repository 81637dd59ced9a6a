/*
 * Stand-in for the app framework's SequenceGeneratorRepository (com.adventnet.persistence.internal), which can't be had.
 */
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.LongSequenceGenerator;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.PersistenceInitializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sequence generators by name. The class of a generator is the persistence setting
 * "SequenceGenerator.NAME", else "SequenceGenerator", else LongSequenceGenerator.
 */
public class SequenceGeneratorRepository {

	private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();

	public static SequenceGenerator get(String name) throws Exception {
		SequenceGenerator g = GENERATORS.get(name);
		if (g == null) {
			synchronized (GENERATORS) {
				g = GENERATORS.get(name);
				if (g == null) {
					String cls = PersistenceInitializer.getConfigurationValue("SequenceGenerator." + name);
					if (cls == null) {
						cls = PersistenceInitializer.getConfigurationValue("SequenceGenerator");
					}
					g = cls == null ? new LongSequenceGenerator() : (SequenceGenerator) Class.forName(cls).getDeclaredConstructor().newInstance();
					g.init(name);
					GENERATORS.put(name, g);
				}
			}
		}
		return g;
	}

	public static void put(String name, SequenceGenerator generator) {
		GENERATORS.put(name, generator);
	}

	/** Makes sure the generators of a module exist (they are created on first use). */
	public static void initGeneratorValues(String moduleName) {
	}
}
