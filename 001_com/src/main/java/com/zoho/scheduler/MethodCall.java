/*
 * Pairs a reflected interface method with its arguments, so the call can be replayed on any
 * target.
 */
package com.zoho.scheduler;

import java.lang.reflect.Method;

/**
 * An unmarshalled call: the interface method and its arguments.
 */
public class MethodCall
{
	private final Method method;
	private final Object[] args;

	public MethodCall(Method method, Object[] args)
	{
		this.method = method;
		this.args = args;
	}

	public Method getMethod()
	{
		return method;
	}

	public Object[] getArgs()
	{
		return args;
	}

	public Object invoke(Object target) throws Exception
	{
		// Method.invoke wraps any exception the target throws in an InvocationTargetException.
		return method.invoke(target, args);
	}
}
