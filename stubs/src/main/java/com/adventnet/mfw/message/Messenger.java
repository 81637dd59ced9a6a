/*
 * Stand-in for the app framework's Messenger (com.adventnet.mfw.message), which can't be had.
 */
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** In-process topics: a published message goes to every subscriber of the topic, in subscription order. */
public class Messenger {

	private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
	private static final Map<String, List<MessageListener>> TOPICS = new ConcurrentHashMap<>();

	public static void subscribe(String topic, MessageListener listener, boolean durable, Object filter) {
		TOPICS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public static void unsubscribe(String topic, MessageListener listener) {
		List<MessageListener> l = TOPICS.get(topic);
		if (l != null) {
			l.remove(listener);
		}
	}

	public static void publish(String topic, Object message) {
		for (MessageListener l : TOPICS.getOrDefault(topic, new CopyOnWriteArrayList<>())) {
			try {
				l.onMessage(message);
			} catch (RuntimeException e) {
				LOGGER.log(Level.SEVERE, "listener " + l + " of " + topic + " failed", e);
			}
		}
	}
}
