// Stand-in for the task-engine server that the grid's scheduler client (com.zoho.scheduler
// HandShake, HTTPRequestInvoker, Client) talks to. It answers the plain-HTTP admin calls to
// /AdminServlet (parameters as request headers, reply as a JSON body, failures as an "excp"
// header) and keeps the services, categories, queues and public keys it hands out in memory.
// It accepts the client's TCP session (2-byte length framed properties in, lines ended by an "EOF"
// line out) and sends keep-alives. /ScheduleServlet takes the client's marshalled calls of
// IRepetitionConfig, IJobScheduler and IQueueManager (com.zoho.scheduler.Marshaller form, queue id
// in header "q"; reply: the marshalled return value, failures an "excp" header), keeps the
// repetitions and jobs in memory, and sends each job at its time over the session of the queue's
// category; the finished job the client sends back is put at its repetition's next time.
//   java stubs.taskengine.TaskEngineServer [httpPort=8931] [socketPort=8932] [scheduler data-dictionary.xml]
// The grid reaches it with sg-lvs-ip=127.0.0.1:HTTPPORT (production=true, taskengine.enable.ssl
// left false).
package stubs.taskengine;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.PersistenceUtil;
import com.zoho.scheduler.CalendarRepetition;
import com.zoho.scheduler.IQueueManager;
import com.zoho.scheduler.Job;
import com.zoho.scheduler.JobService;
import com.zoho.scheduler.Marshaller;
import com.zoho.scheduler.MethodCall;
import com.zoho.scheduler.PeriodicRepetition;
import com.zoho.scheduler.Queue;
import com.zoho.scheduler.Repetition;
import com.zoho.scheduler.Rescheduler;
import com.zoho.scheduler.RepetitiveJob;
import com.zoho.scheduler.UnMarshaller;

public class TaskEngineServer {

	private static final Logger LOGGER = Logger.getLogger(TaskEngineServer.class.getName());
	/** Key of QUEUE_NAME in a marshalled queue: column 2 of QueueDetails, type STRING (3). */
	private static final String QUEUE_NAME_KEY = "23";
	/** Key of SCHEDULE_ID in a marshalled repetition: column 1 of Schedule, type BIGINT (2). */
	private static final String SCHEDULE_ID_KEY = "12";

	private final AtomicLong ids = new AtomicLong(1000);
	private final Map<String, String> services = new ConcurrentHashMap<>();        // name -> id
	private final Map<String, String> publicKeys = new ConcurrentHashMap<>();      // service id -> key
	private final Registry categories = new Registry();
	private final Registry queues = new Registry();
	private final Map<String, String> queueCategories = new ConcurrentHashMap<>(); // id -> category id
	private final Map<String, Queue> queueDetails = new ConcurrentHashMap<>();     // id -> queue
	private final Map<String, Repetition> repetitions = new ConcurrentHashMap<>(); // queue id/name -> repetition
	private final Map<Long, String> repetitionIds = new ConcurrentHashMap<>();     // schedule id -> queue id/name
	private final Map<String, Job> jobs = new ConcurrentHashMap<>();               // queue id/job id -> job
	private final Map<String, OutputStream> sessions = new ConcurrentHashMap<>();  // category id -> session
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final String host = "127.0.0.1";
	private final int httpPort;
	private final int socketPort;

	public TaskEngineServer(int httpPort, int socketPort) {
		this.httpPort = httpPort;
		this.socketPort = socketPort;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8931;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8932;
		// The marshalled form names columns by their place in the scheduler's tables.
		String dd = args.length > 2 ? args[2] : "001_com/home/conf/Scheduler/data-dictionary.xml";
		JobService.setDataDictionary(PersistenceUtil.getDataDictionary(new File(dd).toURI().toURL()));
		new TaskEngineServer(httpPort, socketPort).start();
	}

	public void start() throws Exception {
		// Jetty keeps the lower-case "excp" header name that the client looks up (case-sensitively).
		Server http = new Server(new InetSocketAddress(host, httpPort));
		http.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp) {
				base.setHandled(true);
				if (target.equals("/AdminServlet")) {
					admin(req, resp);
				} else if (target.equals("/ScheduleServlet")) {
					schedule(req, resp);
				} else {
					resp.setStatus(404);
				}
			}
		});
		http.start();
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, socketPort));
		LOGGER.info("task engine stand-in: http " + host + ":" + httpPort + ", sessions " + host + ":" + socketPort);
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread session = new Thread(() -> session(socket), "te-session");
					session.setDaemon(true);
					session.start();
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "accept failed", e);
					return;
				}
			}
		}, "te-accept");
		acceptor.start();
	}

	private void admin(HttpServletRequest ex, HttpServletResponse resp) {
		JSONObject reply = new JSONObject();
		String excp = null;
		try {
			String opr = param(ex, "opr");
			LOGGER.info("admin " + opr + " " + ex.getHeader("te-service-name"));
			if (opr == null) {
				excp = "opr is missing";
			} else {
				excp = answer(ex, opr, reply);
			}
		} catch (Exception e) {
			excp = String.valueOf(e.getMessage());
		}
		try {
			if (excp != null) {
				resp.setHeader("excp", excp);
			} else {
				reply.put("status", "success");
			}
			byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
			resp.setContentType("application/json");
			try (OutputStream out = resp.getOutputStream()) {
				out.write(body);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "reply failed", e);
		}
	}

	/** Fills reply for one operation; returns the failure message, or null on success. */
	private String answer(HttpServletRequest ex, String opr, JSONObject reply) {
		switch (opr) {
			case "add-service": {
				String name = param(ex, "servicename");
				String id = services.computeIfAbsent(name, n -> nextId());
				String key = param(ex, "public-key");
				if (key != null) {
					publicKeys.put(id, key);
				}
				reply.put("service-id", id);
				return null;
			}
			case "get-service-id": {
				String id = services.get(param(ex, "serviceName"));
				if (id != null) {
					reply.put("service-id", id);
				}
				return null;
			}
			case "update-serviceName": {
				String id = param(ex, "service-id");
				services.values().remove(id);
				services.put(param(ex, "service-name"), id);
				return null;
			}
			case "add-public-key": {
				String id = param(ex, "service-id");
				if (!services.containsValue(id)) {
					return "service " + id + " is unknown";
				}
				publicKeys.put(id, param(ex, "public-key"));
				return null;
			}
			case "add-category": {
				String service = param(ex, "serviceid");
				String name = param(ex, "category-name");
				String id = categories.add(service, name);
				reply.put("category-id", id);
				return null;
			}
			case "update-category": {
				String id = param(ex, "category-id");
				if (categories.name(id) == null) {
					return "category " + id + " is unknown";
				}
				categories.rename(id, param(ex, "category-name"));
				return null;
			}
			case "delete-category": {
				String id = param(ex, "category_id");
				categories.remove(id);
				return null;
			}
			case "get-category-list": {
				List<String> list = categories.idsOf(param(ex, "service-id"));
				reply.put("category-list", list.isEmpty() ? "0" : String.join(",", list));
				return null;
			}
			case "get-ip-port-of-category": {
				if (categories.name(param(ex, "category")) == null) {
					return "category " + param(ex, "category") + " is unknown";
				}
				reply.put("ip", host);
				reply.put("port", String.valueOf(socketPort));
				return null;
			}
			case "add-queue": {
				String service = param(ex, "service-id");
				String category = param(ex, "categoryid");
				if (categories.name(category) == null) {
					return "category " + category + " is unknown";
				}
				String name = new JSONObject(param(ex, "queue")).getString(QUEUE_NAME_KEY);
				String id = queues.add(service, name);
				queueCategories.put(id, category);
				try {
					Method details = IQueueManager.class.getMethod("getQueueDetails");
					queueDetails.put(id, (Queue) UnMarshaller.unmarshal(details, param(ex, "queue")));
				} catch (Exception e) {
					return "queue " + name + ": " + e;
				}
				return null;
			}
			case "get-queueid-of-queue": {
				String id = queues.id(param(ex, "service-id"), param(ex, "queue"));
				if (id == null) {
					return "queue " + param(ex, "queue") + " is unknown";
				}
				reply.put("queue-id", id);
				return null;
			}
			case "get-queue-for-queueid": {
				String name = queues.name(param(ex, "queueid"));
				if (name == null) {
					return "queue " + param(ex, "queueid") + " is unknown";
				}
				reply.put("queue", name);
				return null;
			}
			case "get-ip-port-of-queue": {
				if (queues.name(param(ex, "queue")) == null) {
					return "queue " + param(ex, "queue") + " is unknown";
				}
				reply.put("ip", host);
				reply.put("port", String.valueOf(httpPort));
				return null;
			}
			case "get-queueids-for-service": {
				JSONArray list = new JSONArray();
				queues.idsOf(param(ex, "service-id")).forEach(id -> list.put(Long.valueOf(id)));
				reply.put("queue-list", list);
				return null;
			}
			default:
				return "unknown operation " + opr;
		}
	}

	private void schedule(HttpServletRequest ex, HttpServletResponse resp) {
		String reply = "";
		String excp = null;
		try {
			String body = new String(ex.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			MethodCall call = UnMarshaller.unmarshal(body);
			String queue = param(ex, "q");
			LOGGER.info("schedule " + call.getMethod().getName() + " queue " + queue);
			Object result = call(queue, call.getMethod(), call.getArgs());
			if (result != null) {
				reply = result instanceof JSONObject || result instanceof JSONArray ? result.toString()
						: result instanceof Collection || result instanceof Job || result instanceof Repetition || result instanceof Queue
						? String.valueOf(Marshaller.create(result)) : String.valueOf(result);
			} else if (call.getMethod().getReturnType() != void.class) {
				excp = "nothing found for " + call.getMethod().getName();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "schedule call failed", e);
			excp = String.valueOf(e.getMessage());
		}
		try {
			if (excp != null) {
				resp.setHeader("excp", excp);
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			try (OutputStream out = resp.getOutputStream()) {
				out.write(body);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "reply failed", e);
		}
	}

	/** Does one scheduler call on the queue's repetitions and jobs; returns its result. */
	private Object call(String queue, Method method, Object[] args) throws Exception {
		List<Object> items = new ArrayList<>();
		if (args.length > 0 && args[0] instanceof Collection) {
			items.addAll((Collection<?>) args[0]);
		} else if (args.length > 0) {
			items.add(args[0]);
		}
		switch (method.getName()) {
			case "addPeriodic":
			case "addCalendar":
			case "updatePeriodic":
			case "updateCalendar":
				for (Object item : items) {
					Repetition rep = (Repetition) item;
					String key = queue + "/" + rep.getRepetitionName();
					Long id = repetitionIds.entrySet().stream().filter(e -> e.getValue().equals(key))
							.map(Map.Entry::getKey).findFirst().orElse(Long.valueOf(nextId()));
					repetitions.put(key, withId(rep, id));
					repetitionIds.put(id, key);
				}
				return null;
			case "getPeriodic":
			case "getCalendar":
			case "getRepetition":
				return args[0] instanceof Long ? repetition(repetitionIds.get(args[0]))
						: repetition(queue + "/" + args[0]);
			case "getScheduleID":
				return repetitionIds.entrySet().stream().filter(e -> e.getValue().equals(queue + "/" + args[0]))
						.map(Map.Entry::getKey).findFirst().orElse(null);
			case "getScheduleName": {
				String key = repetitionIds.get(args[0]);
				return key == null ? null : key.substring(key.indexOf('/') + 1);
			}
			case "deleteSchedule":
				for (Object name : items) {
					repetitionIds.values().remove(queue + "/" + name);
					repetitions.remove(queue + "/" + name);
				}
				return null;
			case "submitOneTimeJob":
			case "submitRepetitiveJob":
			case "updateOneTimeJob":
			case "updateRepetitiveJob":
				for (Object item : items) {
					Job job = (Job) item;
					jobs.put(queue + "/" + job.getJobID(), job);
					long time = job.getTimeOfExecution();
					if (job instanceof RepetitiveJob && (time == 0 || time == -1)) {
						Repetition rep = repetition(queue + "/" + ((RepetitiveJob) job).getRepetition());
						if (rep == null) {
							throw new IllegalArgumentException("repetition " + ((RepetitiveJob) job).getRepetition() + " is unknown");
						}
						time = rep instanceof PeriodicRepetition ? Rescheduler.getNextExecutionTime((PeriodicRepetition) rep, -1)
								: Rescheduler.getNextExecutionTime((CalendarRepetition) rep, -1);
					}
					plan(queue, job, time);
				}
				return null;
			case "delete":
				if (args[0] instanceof Collection) {
					for (Object id : items) {
						jobs.remove(queue + "/" + id);
					}
				} else {
					jobs.remove(queue + "/" + args[1]);
				}
				return null;
			case "fetchOneTimeJob":
			case "fetchRepetitiveJob":
			case "fetchJob":
				if (args.length == 2) {
					return jobs.get(queue + "/" + args[1]);
				}
				// by repetition name, user and schema
				return jobs.entrySet().stream().filter(e -> e.getKey().startsWith(queue + "/") && e.getValue() instanceof RepetitiveJob
						&& args[0].equals(((RepetitiveJob) e.getValue()).getRepetition())).map(Map.Entry::getValue).findFirst().orElse(null);
			case "isSchemaJobPresent":
				return args[0] instanceof Collection ? Collections.emptyList() : Boolean.FALSE;
			case "getNOOfThreads":
				return queueDetails.containsKey(queue) ? queueDetails.get(queue).getMaxThreads() : 1;
			case "getTolerance":
				return queueDetails.containsKey(queue) ? queueDetails.get(queue).getTolerance() : 0;
			case "isQueueActive":
				return Boolean.TRUE;
			case "getQueueDetails":
				return queueDetails.get(queue);
			case "getQueueName":
				return queues.name(String.valueOf(args[0]));
			case "getQueueID":
				String id = queues.id(String.valueOf(args[1]), String.valueOf(args[0]));
				return id == null ? null : Long.valueOf(id);
			default:
				if (method.getReturnType() == void.class) {
					LOGGER.info("schedule call " + method.getName() + " has nothing to keep here");
					return null;
				}
				throw new UnsupportedOperationException(method.getName() + " is not served here");
		}
	}

	private Repetition repetition(String key) {
		return key == null ? null : repetitions.get(key);
	}

	/** The repetition as the client sent it, with the schedule id the client reads back. */
	private static Repetition withId(Repetition rep, Long id) throws Exception {
		JSONObject json = (JSONObject) Marshaller.create(rep);
		json.put(SCHEDULE_ID_KEY, id);
		Method get = com.zoho.scheduler.IRepetitionConfig.class.getMethod("getRepetition", Long.class);
		return (Repetition) UnMarshaller.unmarshal(get, json.toString());
	}

	/** Sends the job at time (none when time is -1), as long as it is still kept. */
	private void plan(String queue, Job job, long time) {
		if (time < 0) {
			jobs.remove(queue + "/" + job.getJobID());
			return;
		}
		long delay = Math.max(0, time - System.currentTimeMillis());
		LOGGER.info("job " + job.getJobID() + " of queue " + queue + " due in " + delay / 1000 + " s");
		timer.schedule(() -> dispatch(queue, job, time), delay, TimeUnit.MILLISECONDS);
	}

	private void dispatch(String queue, Job job, long time) {
		if (jobs.get(queue + "/" + job.getJobID()) != job) {
			return;
		}
		OutputStream out = sessions.get(String.valueOf(queueCategories.get(queue)));
		if (out == null) {
			timer.schedule(() -> dispatch(queue, job, time), 5, TimeUnit.SECONDS);
			return;
		}
		JSONObject values = job.toJSON();
		Properties props = new Properties();
		props.setProperty("1", queue);
		props.setProperty("2", String.valueOf(job.getJobID()));
		props.setProperty("3", String.valueOf(job.getTransactionTimeout()));
		props.setProperty("4", job.getClassName());
		props.setProperty("5", String.valueOf(values.optLong("schemaId", 0)));
		props.setProperty("6", String.valueOf(time));
		props.setProperty("7", String.valueOf(values.optLong("userId", 0)));
		if (job instanceof RepetitiveJob) {
			props.setProperty("8", ((RepetitiveJob) job).getRepetition());
		}
		props.setProperty("9", String.valueOf(Math.max(0, System.currentTimeMillis() - time)));
		try {
			synchronized (out) {
				write(out, props);
			}
			LOGGER.info("job " + job.getJobID() + " (" + job.getClassName() + ") sent");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "job " + job.getJobID() + " not sent; again in 5 s", e);
			timer.schedule(() -> dispatch(queue, job, time), 5, TimeUnit.SECONDS);
		}
	}

	/** A job the client has run: planned again from its repetition (retry repetition on failure). */
	private void finished(Properties message) {
		String queue = message.getProperty("1");
		Job job = jobs.get(queue + "/" + message.getProperty("2"));
		LOGGER.info("job " + message.getProperty("2") + " done, status " + message.getProperty("5"));
		if (job == null) {
			return;
		}
		String name = job instanceof RepetitiveJob ? ((RepetitiveJob) job).getRepetition() : null;
		if (!Boolean.parseBoolean(message.getProperty("5")) && job.getRetryRepetition() != null) {
			name = job.getRetryRepetition();
		}
		Repetition rep = name == null || "false".equals(message.getProperty("9")) ? null : repetition(queue + "/" + name);
		long next = -1;
		if (rep instanceof PeriodicRepetition) {
			PeriodicRepetition periodic = (PeriodicRepetition) rep;
			long reference = Long.parseLong(message.getProperty(periodic.getReschedulePolicy()
					== PeriodicRepetition.ReschedulePolicy.EXECUTION_START_TIME ? "4" : "3"));
			next = Rescheduler.getNextExecutionTime(periodic, reference > 0 ? reference : System.currentTimeMillis());
		} else if (rep != null) {
			next = Rescheduler.getNextExecutionTime((CalendarRepetition) rep, Long.parseLong(message.getProperty("12", "-1")));
		}
		plan(queue, job, next);
	}

	/** Reads the registration and every later message of one client session; sends it keep-alives. */
	private void session(Socket socket) {
		OutputStream[] mine = new OutputStream[1];
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			mine[0] = out;
			Properties registration = read(in);
			LOGGER.info("session " + registration);
			if (registration.containsKey("clienthello")) {
				write(out, "error", "encrypted sessions are not served here");
				return;
			}
			// The client drops a session that stays silent past its read timeout (15 minutes), and
			// acks each keep-alive it reads; so one is sent every 5 minutes and acks are not answered.
			Thread keepAlive = new Thread(() -> {
				try {
					while (!s.isClosed()) {
						Thread.sleep(5 * 60 * 1000L);
						synchronized (out) {
							write(out, "1", "1");
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.FINE, "keep-alive stopped", e);
				}
			}, "te-keepalive");
			keepAlive.setDaemon(true);
			keepAlive.start();
			sessions.put(registration.getProperty("category"), out);
			while (true) {
				Properties message = read(in);
				if (message.containsKey("2")) {
					finished(message);
				} else if (!"1".equals(message.getProperty("1"))) {
					LOGGER.info("session message " + message);
				}
			}
		} catch (EOFException e) {
			LOGGER.info("session closed");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "session ended", e);
		} finally {
			sessions.values().removeIf(o -> o == mine[0]);
		}
	}

	private static Properties read(DataInputStream in) throws Exception {
		int length = in.readUnsignedShort();
		byte[] data = new byte[length];
		in.readFully(data);
		Properties props = new Properties();
		props.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
		return props;
	}

	private static void write(OutputStream out, String key, String value) throws Exception {
		Properties props = new Properties();
		props.setProperty(key, value);
		write(out, props);
	}

	private static void write(OutputStream out, Properties props) throws Exception {
		StringWriter writer = new StringWriter();
		props.store(writer, null);
		out.write((writer.toString() + "EOF\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static String param(HttpServletRequest ex, String name) {
		return ex.getHeader(name);
	}

	private String nextId() {
		return String.valueOf(ids.incrementAndGet());
	}

	/** Categories or queues: each has an id, a name and the service it belongs to; a name is unique within its service. */
	private final class Registry {
		private final Map<String, String> ids = new ConcurrentHashMap<>();      // service id/name -> id
		private final Map<String, String> names = new ConcurrentHashMap<>();    // id -> name
		private final Map<String, String> services = new ConcurrentHashMap<>(); // id -> service id

		String add(String service, String name) {
			String id = ids.computeIfAbsent(service + "/" + name, k -> nextId());
			names.put(id, name);
			services.put(id, service);
			return id;
		}

		String id(String service, String name) {
			return ids.get(service + "/" + name);
		}

		String name(String id) {
			return names.get(id);
		}

		void rename(String id, String name) {
			ids.remove(services.get(id) + "/" + names.get(id));
			ids.put(services.get(id) + "/" + name, id);
			names.put(id, name);
		}

		void remove(String id) {
			String name = names.remove(id);
			if (name != null) {
				ids.remove(services.remove(id) + "/" + name);
			}
		}

		List<String> idsOf(String service) {
			List<String> list = new ArrayList<>();
			services.forEach((id, s) -> {
				if (s.equals(service)) {
					list.add(id);
				}
			});
			return list;
		}
	}
}
