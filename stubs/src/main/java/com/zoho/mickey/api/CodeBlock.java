/*
 * Stand-in for the data-access library's CodeBlock (com.zoho.mickey.api), which can't be had.
 */
package com.zoho.mickey.api;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** A block of work run with the registered handlers around it (before, success or failure, finally). */
public class CodeBlock {

	public interface Handler {
		void invokeBefore(CodeBlock codeBlock);

		void invokeOnSuccess(CodeBlock codeBlock);

		void invokeOnFailure(CodeBlock codeBlock, Throwable t);

		void invokeFinally(CodeBlock codeBlock);
	}

	private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

	private final String name;

	public CodeBlock(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static void registerHandler(Handler handler) {
		HANDLERS.add(handler);
	}

	public <T> T execute(Callable<T> work) throws Exception {
		try {
			for (Handler h : HANDLERS) {
				h.invokeBefore(this);
			}
			T result = work.call();
			for (Handler h : HANDLERS) {
				h.invokeOnSuccess(this);
			}
			return result;
		} catch (Exception | Error e) {
			for (Handler h : HANDLERS) {
				h.invokeOnFailure(this, e);
			}
			throw e;
		} finally {
			for (Handler h : HANDLERS) {
				h.invokeFinally(this);
			}
		}
	}
}
