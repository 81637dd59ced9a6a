package com.adventnet.sas.sqgen;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.sas.ds.SASThreadLocal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One ExtendedSequenceGenerator per space (user id), made on first use, so each space takes IDs
 * from its own block. sqidThread names the space an account is being created for.
 */
public class ExtendedSequenceGeneratorRepository {

	public static final ThreadLocal<Long> sqidThread = new ThreadLocal<>();

	private static final Map<Long, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();

	/** The generator of the space on this thread (the main database's when none is set). */
	public static SequenceGenerator getSequenceGenerator() throws Exception {
		Long userId = SASThreadLocal.getUserId();
		SequenceGenerator generator = GENERATORS.get(userId);
		if (generator == null) {
			synchronized (GENERATORS) {
				generator = GENERATORS.get(userId);
				if (generator == null) {
					generator = new ExtendedSequenceGenerator(userId);
					GENERATORS.put(userId, generator);
				}
			}
		}
		return generator;
	}
}
