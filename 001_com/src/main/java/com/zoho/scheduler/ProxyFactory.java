/*
 * Builds JDK dynamic proxies for the scheduler interfaces and decides, per interface, whether
 * calls run in process on an implementation object or go out over HTTP. The no-argument getters
 * read the queue ID from TableNameHandler's thread-local, the name-based getters resolve it
 * through an IClient, and the ID-based getters wrap the target in an invocation handler. The local
 * handler switches the thread to the main database and sets the queue ID before each call, then
 * restores the saved database thread-local. The session handler does the same with a Session. The
 * static default session is shared by all factories and is used only outside production.
 */
package com.zoho.scheduler;

import com.adventnet.sas.ds.SignupThreadLocal;
import com.zoho.conf.Configuration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProxyFactory
{
	/**
	 * Shared by every factory instance; it is returned by getDefaultSession only when "production"
	 * is false.
	 */
	private static Session defaultSession = null; 

	public static ProxyFactory getInstance() throws Exception
	{
		// Each call returns a new factory, but instances hold no state of their own, so any
		// instance behaves the same.
		return new ProxyFactory();
	}

	static void setDefaultSession(Session session)
	{
		defaultSession = session;
	}

	private Long checkThreadLocalAndGetQueueID() throws Exception
	{
		Long queueID = TableNameHandler.getQueueID();
		// A null ID means no queue was set on this thread, so callers that need a queue fail here
		// instead of building a proxy with no queue.
		if ( queueID == null ) {
			throw new Exception("ThreadLocal is not set before this method call");
		}
		return queueID;
	}

	private Long getQueueID(String queueName) throws Exception
	{
		IClient client = getIClient();
		return client.getQueueIDFromServer(queueName);

	}

	String getQueueName(String queueID) throws Exception
	{
		IClient client = getIClient();
		return client.getQueueNameFromServer(queueID);

	}

	private Session getDefaultSession() throws Exception
	{
		Session session = null;
		// In production this returns null, so SessionInvocHandler only clears TableNameHandler's
		// session after each call and never sets one.
		if ( !Configuration.getBoolean("production") ) {
			session = defaultSession;
		}
		return session;
	}

	public IJobScheduler getIJobScheduler() throws Exception
	{
		Long queueID = null;
		// In production client mode the ID stays null and is never read from the thread-local, so
		// the remote proxy is built with a null queue ID.
		if ( !JobService.isInProductionClientMode ) {
			queueID = checkThreadLocalAndGetQueueID();
		}
		return ( getIJobScheduler(queueID) );
	}
        
	public IJobScheduler getIJobScheduler(String queueName) throws Exception
	{
		Long queueID = getQueueID(queueName);
		return ( getIJobScheduler(queueID) );
	}

	public IJobScheduler getIJobScheduler(Long queueID) throws Exception
	{
		IJobScheduler iJobScheduler = ( IJobScheduler ) getInterfaceObject(IJobScheduler.class, new MetricJobSchedulerImpl(), queueID);
		// For a signup thread in production, the queue ID is recorded on SignupThreadLocal and the
		// proxy is wrapped once more before it is returned.
		if( SignupThreadLocal.isSignUpThread() && Configuration.getBoolean("production") ){
			SignupThreadLocal.addQueueId(queueID);
			return new WrappedIJobScheduler( iJobScheduler );
		}
		return iJobScheduler;
	}
        

	public IRepetitionConfig getIRepetitionConfig() throws Exception
	{
		Long queueID = null;
		if ( !JobService.isInProductionClientMode ) {
			queueID = checkThreadLocalAndGetQueueID();
		}
		return ( getIRepetitionConfig(queueID) );
	}

	public IRepetitionConfig getIRepetitionConfig(String queueName) throws Exception
	{
		Long queueID = getQueueID(queueName);
		return getIRepetitionConfig(queueID);
	}

	public IRepetitionConfig getIRepetitionConfig(Long queueID) throws Exception
	{
		RepetitionConfigImpl impl = new RepetitionConfigImpl();
		// The cached implementation is picked only on the server side in production; in client
		// mode the impl is ignored because getInterfaceObject builds a remote proxy.
		if( !JobService.isInProductionClientMode && Configuration.getBoolean("production")){
			impl = new CachedRepetitionConfigImpl();
		}
		return ( IRepetitionConfig ) getInterfaceObject(IRepetitionConfig.class, impl, queueID);
	}

	public IQueueManager getIQueueManager() throws Exception
	{
		// Unlike getIJobScheduler(), this always needs the thread-local queue ID, even in
		// production client mode.
		Long queueID = checkThreadLocalAndGetQueueID();
		return getIQueueManager(queueID);
	}

	public IQueueManager getIQueueManager(Long queueID) throws Exception
	{
		return ( IQueueManager ) getInterfaceObject(IQueueManager.class, new QueueManagerImpl(), queueID);
	}

	public IJobExecutionHelper getIJobExecutionHelper() throws Exception
	{
		Long queueID = checkThreadLocalAndGetQueueID();
		return ( getIJobExecutionHelper(queueID) );
	}

	public IJobExecutionHelper getIJobExecutionHelper(Long queueID) throws Exception
	{
		// This proxy is always local, even in client mode, because it calls generateLocalProxy
		// directly instead of going through getInterfaceObject.
		return ( IJobExecutionHelper ) generateLocalProxy(IJobExecutionHelper.class, JobExecutionHelperImpl.getInstance(), queueID);
	}

	public IServer getIServer() throws Exception
	{
		Session session = getDefaultSession();
		return ( getIServer(session) );
	}

	public IServer getIServer(Session session) throws Exception
	{
		// In client mode or outside production a LocalServer runs in process. Otherwise the class
		// named in configuration is loaded, and it must extend LocalServer or the cast fails.
		if ( JobService.isInProductionClientMode || !Configuration.getBoolean("production") ) {
			return ( IServer ) generateSessionProxy(IServer.class, new LocalServer(), session);
		}

		String className = Configuration.getString("com.zoho.scheduler.LocalServer");
		if ( className == null ) {
			throw new Exception("Set system property for IServer");
		}
		LocalServer remoteServer = ( LocalServer ) Class.forName (className).newInstance();
		return ( IServer ) generateSessionProxy(IServer.class, remoteServer, session);
	}

	public IClient getIClient() throws Exception
	{
		if ( !Configuration.getBoolean("production") ) {
			return new LocalClient();
		} else {
			return new RemoteClient();
		}
	}

	public IRefresh getIRefresh() throws Exception
	{
		Long queueID = checkThreadLocalAndGetQueueID();
		return getIRefresh(queueID);
	}

	public IRefresh getIRefresh(Long queueID) throws Exception
	{
		return ( IRefresh ) generateLocalProxy(IRefresh.class, new RefreshImpl(), queueID);
	}

	public IQueueProcessor getIQueueProcessor(Long queueID) throws Exception
	{
		return ( IQueueProcessor ) generateLocalProxy(IQueueProcessor.class, new QueueProcessorImpl(), queueID);
	}

	public Object getInterfaceObject(Class clazz, Object implObject, Long queueID) throws Exception
	{
		// In client mode implObject is never used, and every call is sent over HTTP with the queue
		// ID.
		if ( JobService.isInProductionClientMode ) {
			return generateRemoteProxy(clazz, queueID);
		}

		return generateLocalProxy(clazz, implObject, queueID);
	}

	private Object generateRemoteProxy(Class inter, Long queueID) throws Exception
	{
		InvocationHandler handler = new RemoteInvocHandler(queueID);

		Class[] array = new Class[]
						{
				inter
		};
		return java.lang.reflect.Proxy.newProxyInstance(inter.getClassLoader(), array, handler);
	}

	private Object generateLocalProxy(Class inter, Object target, Long queueID)
	{
		InvocationHandler handler = new LocalInvocHandler(target, queueID);

		Class[] array = new Class[]
						{
				inter
		};
		return java.lang.reflect.Proxy.newProxyInstance(inter.getClassLoader(), array, handler);
	}

	private Object generateSessionProxy(Class inter, Object target, Session session)
	{
		InvocationHandler handler = new SessionInvocHandler(session, target);

		Class[] array = new Class[]
						{
				inter
		};
		return java.lang.reflect.Proxy.newProxyInstance(inter.getClassLoader(), array, handler);
	}

	private static class LocalInvocHandler implements InvocationHandler
	{

		private Object target;
		private Long queueID;

		public LocalInvocHandler(Object target, Long queueID)
		{
			this.target = target;
			this.queueID = queueID;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// The previous database thread-local is saved so the finally block can put it back
			// whether the call returns or throws.
			Object threadLocal = com.adventnet.sas.ds.SASThreadLocal.setToMainDatabase();
			// With a null ID the thread keeps whatever queue ID it already had, and the ID set
			// here is not cleared after the call.
			if ( queueID != null ) {
				TableNameHandler.set(queueID);
			}
			try {
				return method.invoke(target, args);
			} catch ( Exception excp ) {
				// For an InvocationTargetException the cause is the exception the target threw, so
				// callers see that exception wrapped in a TaskEngineException.
				Throwable throwable = excp.getCause();
				throw new TaskEngineException(throwable);
			} finally {
				com.adventnet.sas.ds.SASThreadLocal.setThreadLocal(threadLocal);
			}
		}
	}

	private static class RemoteInvocHandler implements InvocationHandler
	{

		private Long queueID;

		public RemoteInvocHandler(Long queueID)
		{
			this.queueID = queueID;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// The domain flag is read from the calling thread at each invocation, not when the
			// proxy was created.
			boolean useDomain = ( SignupThreadLocal.isSignUpThread() ) || ( DomainThreadLocal.isDomainNameToBeUsed() );
			HTTPRequestInvoker invoker = new HTTPRequestInvoker(method, args, queueID, useDomain);
			return invoker.invoke();
		}
	}

	private static class SessionInvocHandler implements InvocationHandler
	{

		private Session session;
		private Object target;

		public SessionInvocHandler(Session session, Object target)
		{
			this.session = session;
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			try {
				if ( session != null ) {
					TableNameHandler.setSession(session);
				}
				// Unlike the local handler, exceptions from method.invoke pass through unwrapped.
				return method.invoke(target, args);
			}
			finally {
				// This runs even when no session was set, so any session already on the thread is
				// cleared after every call.
				TableNameHandler.setSession(null);
			}
		}
	}

	/*
	 * 
	 * Currently Used For RateLimit logic
	 */
	
	Object getRateLimitedProxy( final Object impl , final RateLimiter limiter ){
		
		// The proxy implements both interfaces, but a call reaches impl only if impl implements
		// the invoked method's interface. Otherwise method.invoke fails and the failure is wrapped
		// at the last catch.
		final Class[] clazz = new Class[]{ IRepetitionConfig.class , IJobScheduler.class };
		
		
		final Object proxy =  Proxy.newProxyInstance( RateLimiter.class.getClassLoader() , clazz , new InvocationHandler() {
			
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) 
					throws Throwable 
			{
				try{
					// Every call through the proxy hits the limiter before it is delegated,
					// including toString, equals and hashCode.
					limiter.hit();
					return method.invoke( impl, args);
				}catch( InvocationTargetException e ){
					// InvocationTargetException Wraps The Actual Exception
					throw new TaskEngineException( e.getCause() ); 
				}catch( Exception excp ){
					// Reflective failures such as an argument or target mismatch are wrapped
					// directly, since they carry no target exception.
					throw new TaskEngineException( excp );
				}
			}
		});
		
		return proxy;
	}
}
