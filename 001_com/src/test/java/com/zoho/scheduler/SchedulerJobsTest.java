/*
 * Starts the scheduler once against a real database over JDBC, then checks from outside that
 * submitted jobs fire at their times and are cleaned up afterwards. startScheduler must run first.
 * It drops tables left by earlier runs and writes a temporary app home with the database settings
 * and copied config files. It then sets system properties and static parameters, creates the
 * tables, starts the service and the grid's own schedules, and creates a fresh queue whose name
 * every test reads from queueName. RecordingJob adds one timestamp per run to the shared RUNS map,
 * and the tests poll that map through await and runs.
 */
package com.zoho.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.SASThreadLocal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs submitted through JobScheduler run in the dev-mode scheduler (JobService, RefreshManager,
 * QueueManagerImpl.refresh, LocalServer, LocalClient, JobProcessor, JobWrapper) at the times their
 * repetitions give, and are rescheduled or removed afterwards, on MariaDB.
 */
class SchedulerJobsTest
{
	/**
	 * Run timestamps by job id. Scheduler threads write them and the test thread reads them, so
	 * the map is concurrent and the lists are copy-on-write. The map is static and never cleared,
	 * so tests keep apart by deriving distinct ids from the current time.
	 */
	static final Map<Long, List<Long>> RUNS = new ConcurrentHashMap<>();

	public static class RecordingJob implements RunnableJob
	{
		@Override
		public void run(long jobID)
		{
			// computeIfAbsent creates the list atomically, so two concurrent runs of one id cannot
			// lose an entry. The recorded millisecond time is what later checks compare with
			// schedule times.
			RUNS.computeIfAbsent(jobID, k -> new CopyOnWriteArrayList<>()).add(System.currentTimeMillis());
		}
	}

	private static int runs(long jobID)
	{
		// A job that never ran has no entry and counts as zero.
		return RUNS.getOrDefault(jobID, List.of()).size();
	}

	/**
	 * Polls every 200 ms until the condition holds or millis have passed. On timeout it returns
	 * quietly, leaving the assertions that follow to report the failure.
	 */
	private static void await(BooleanSupplier condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
		}
	}

	/**
	 * Set once by startScheduler; each test looks up its scheduler and repetition instances by
	 * this name.
	 */
	static String queueName;

	/** The scheduler's part of the grid's dev-mode start, with the main database the grid's start sets. */
	@BeforeAll
	static void startScheduler() throws Exception
	{
		Path home = Files.createTempDirectory("schedhome");
		Files.createDirectories(home.resolve("conf/Scheduler"));
		// The scheduler's tables of earlier runs go first, so no job of theirs runs here.
		String url = System.getProperty("mariadb.url", "jdbc:mysql://127.0.0.1:3306/test?permitMysqlScheme");
		// The URL, user and password come from the mariadb.* system properties, with local
		// defaults. The metadata query lists every table of the current catalog.
		try(Connection c = DriverManager.getConnection(url, System.getProperty("mariadb.user", "root"), System.getProperty("mariadb.password", ""));
				Statement st = c.createStatement(); ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "%", null))
		{
			List<String> tables = new ArrayList<>(List.of("QueueDetails", "QueueStats"));
			while(rs.next())
			{
				// Per-queue tables carry a numeric suffix, such as Jobs_12, which the pattern
				// matches for the listed prefixes. QueueDetails and QueueStats have no suffix and
				// are dropped by name.
				if(rs.getString("TABLE_NAME").matches("(Schedule|Periodic|Calendar|TaskEngine_Task|Working_Hours|Calendar_Periodicity|Jobs)_\\d+"))
				{
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
			// With foreign key checks off, tables that reference each other can be dropped in any
			// order; the checks are switched back on after the loop.
			st.execute("SET FOREIGN_KEY_CHECKS=0");
			for(String table : tables)
			{
				st.execute("DROP TABLE IF EXISTS `" + table + "`");
			}
			st.execute("SET FOREIGN_KEY_CHECKS=1");
		}
		// The persistence layer gets the same URL and credentials, so it works on the database
		// that was just cleared.
		Files.write(home.resolve("conf/database_params.conf"), ("url=" + url + "\nusername=" + System.getProperty("mariadb.user", "root")
				+ "\npassword=" + System.getProperty("mariadb.password", "") + "\n").getBytes());
		Files.createDirectories(home.resolve("conf/SAS"));
		for(String file : new String[]{"Scheduler/data-dictionary.xml", "Scheduler/schedule.dtd", "SAS/sas-schedule-job.xml"})
		{
			// Source paths are relative to the working directory, so the test must run from the
			// folder that holds 001_com.
			Files.copy(Path.of("001_com/home/conf/" + file), home.resolve("conf/" + file), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("app.home", home.toString());
		System.setProperty("production", "false");
		System.setProperty("persistence.TransactionTimeOut", "300");
		System.setProperty("com.zoho.taskengine.own.sequence.generation", "true");
		System.setProperty("sas.dbserver.name", "MYSQL");
		for(String node : new String[]{"cluster", "master", "slave"})
		{
			System.setProperty("sas.dbserver." + node, "127.0.0.1");
		}
		DSParams.MAIN_CUSTOMER_ID = 1L;
		DSParams.DBMASTERID = 1L;
		DSParams.SCHEMA_NAME = "test";
		// 30 is also the period of the every30 and dropped repetitions below.
		SGServiceInitializer.maxPeriodicity = 30;

		DataAccess.createTables(PersistenceInitializer.loadDD("Scheduler", home.resolve("conf/Scheduler").toString()));
		JobService service = new JobService();
		service.create(null);
		service.start();
		Properties start = new Properties();
		start.setProperty("start.type", "cold");
		Messenger.publish("startupNotification", start);

		// the grid's own thread pool, repetitions and jobs, as a cold start creates them
		SASThreadLocal.setToMainDatabase();
		SGSchedulePopulator.parseDefaultSASXML();
		String sasQueue = SGSchedulePopulator.getSASDefaultQueue();
		SGSchedulePopulator.createSASThreadPool(sasQueue);
		SGSchedulePopulator.populateSASSchedules(sasQueue);
		SGSchedulePopulator.populateSASJobs(sasQueue);

		// The time suffix gives each run its own queue, apart from queues of earlier runs.
		queueName = "g3-" + System.currentTimeMillis();
		Queue queue = new Queue(queueName);
		queue.setServiceId(HandShake.getServiceID());
		queue.setMaxThreads(5);
		ProxyFactory.getInstance().getIClient().createQueue(queue);
		// The one second pause gives the initialised server time before the tests submit jobs.
		ProxyFactory.getInstance().getIServer().initialize();
		Thread.sleep(1000);
	}

	@Test
	void oneTimePeriodicAndCalendarJobsRunAtTheirTimes() throws Exception
	{
		SASThreadLocal.setToMainDatabase();
		JobScheduler js = JobScheduler.getInstance(queueName);
		RepetitionManager rm = RepetitionManager.getInstance(queueName);
		String job = RecordingJob.class.getName();
		// The base id is the current millis times ten, so ids base+1 to base+5 are unique per run.
		// For example, 1,700,000,000,000 ms gives ids 17,000,000,000,001 to 17,000,000,000,005.
		long id = System.currentTimeMillis() * 10;
		long now = System.currentTimeMillis();

		// A job whose repetition is deleted before the job is due never runs.
		PeriodicRepetition dropping = new PeriodicRepetition("dropped");
		dropping.setPeriodicity(30);
		// The start lies 25 s ahead, so the deletion a few lines down comes long before the job is
		// due.
		dropping.setStartDate(now + 25000);
		rm.addPeriodic(dropping);
		RepetitiveJob dropped = new RepetitiveJob(id + 3, job);
		dropped.setRepetition("dropped");
		js.submitRepetitiveJob(dropped);
		rm.deleteRepetition("dropped");

		// Due one second from now, well inside the first 15 s wait.
		OneTimeJob once = new OneTimeJob(id + 1, job, now + 1000);
		js.submitOneTimeJob(once);
		PeriodicRepetition every30 = new PeriodicRepetition("every30");
		every30.setPeriodicity(30);
		rm.addPeriodic(every30);
		RepetitiveJob periodic = new RepetitiveJob(id + 2, job);
		periodic.setRepetition("every30");
		RepetitiveJob disabled = new RepetitiveJob(id + 4, job);
		disabled.setRepetition("every30");
		disabled.setAdminStatus(false);

		CalendarRepetition daily = new CalendarRepetition("daily");
		daily.setRepetitionType(CalendarRepetition.RepetitionType.DAILY);
		// Four seconds ahead of the local clock; near midnight this wraps, for example 23:59:58
		// becomes 00:00:02.
		LocalTime at = LocalTime.now().plusSeconds(4);
		daily.setExecutionTime(at.getHour(), at.getMinute(), at.getSecond());
		rm.addCalendar(daily);
		RepetitiveJob calendar = new RepetitiveJob(id + 5, job);
		calendar.setRepetition("daily");
		// Taken before submission, so the check below can tell whether the calendar job ran before
		// its time.
		long calendarTime = Rescheduler.getFirstScheduleTime(daily);
		js.submitRepetitiveJob(List.of(periodic, disabled, calendar));

		// Waits up to 15 s for the one-time, periodic and calendar jobs to run once each.
		await(() -> runs(id + 1) > 0 && runs(id + 2) > 0 && runs(id + 5) > 0, 15000);
		assertEquals(1, runs(id + 1), "one-time job");
		assertEquals(1, runs(id + 5), "calendar job");
		assertTrue(RUNS.get(id + 5).get(0) >= calendarTime, "calendar job ran before its time");

		await(() -> runs(id + 2) > 1, 45000);
		List<Long> periodicRuns = RUNS.get(id + 2);
		assertEquals(2, periodicRuns.size(), "periodic job runs again after its period");
		// The 29000 ms bound allows one second of slack under the 30 s period.
		assertTrue(periodicRuns.get(1) - periodicRuns.get(0) >= 29000, "second run came early: " + periodicRuns);
		assertEquals(0, runs(id + 3), "a job of a deleted repetition stops");
		assertEquals(0, runs(id + 4), "a disabled job does not run");
		// fetchJob throws TaskEngineException for a job no longer stored.
		assertThrows(TaskEngineException.class, () -> js.fetchJob(id + 1), "a one-time job is removed after its run");
		assertThrows(TaskEngineException.class, () -> js.fetchJob(id + 3), "the job goes with its repetition");
		// A failed fetch counts as not yet moved, so polling goes on until the 5 s limit.
		await(() -> {
			try
			{
				return js.fetchJob(id + 5).getTimeOfExecution() > calendarTime;
			}
			catch(Exception e)
			{
				return false;
			}
		}, 5000);
		// Expects one day later, 86,400,000 ms, within an hour either way, which covers a
		// daylight-saving shift.
		assertEquals(calendarTime + 86400000L, js.fetchJob(id + 5).getTimeOfExecution(), 3600000L, "calendar job moves to the next day");
		assertFalse(runs(id + 1) > 1);
	}

	@Test
	void enablingAJobWithANewTimeKeepsThatTime() throws Exception
	{
		SASThreadLocal.setToMainDatabase();
		JobScheduler js = JobScheduler.getInstance(queueName);
		// The +7 offset keeps this id apart from the +1 to +5 ids of the other test.
		long id = System.currentTimeMillis() * 10 + 7;
		OneTimeJob held = new OneTimeJob(id, RecordingJob.class.getName(), System.currentTimeMillis());
		held.setAdminStatus(false);
		js.submitOneTimeJob(held);
		// The short pause makes the stored time lie in the past before the update.
		Thread.sleep(50);
		// its stored time has passed; it is enabled for an hour ahead
		long later = System.currentTimeMillis() + 3600000L;
		// A job built from only its id carries just the changed status and time into the update.
		OneTimeJob enabled = new OneTimeJob(id);
		enabled.setAdminStatus(true);
		enabled.setTimeOfExecution(later);
		js.updateOneTimeJob(enabled);
		assertEquals(later, js.fetchJob(id).getTimeOfExecution());
		js.delete(id);
	}

	@Test
	void movedSchemasAreNotReadBackFromTheRepetitionCache() throws Exception
	{
		SASThreadLocal.setToMainDatabase();
		// Points table names at this test queue's id before the config reads or writes
		// repetitions.
		TableNameHandler.set(ProxyFactory.getInstance().getIClient().getQueueIDFromServer(queueName));
		CachedRepetitionConfigImpl config = new CachedRepetitionConfigImpl();
		long schema = System.currentTimeMillis();
		PeriodicRepetition moving = new PeriodicRepetition("moving");
		moving.setPeriodicity(60);
		moving.setUserID(5L);
		moving.setSchemaID(schema);
		config.addPeriodic(List.of(moving));
		Long scheduleID = config.getRepetition("moving", 5L, schema).getScheduleID();
		// The lookup by id loads the repetition into the cache before any schema moves, so the
		// reads below show whether the cache follows them.
		config.getRepetition(scheduleID);

		// Each move starts from the last new value: schema, then +1, +2 and +3; the delete uses
		// the final one.
		config.updateNewSchemaIDForRepetitions(schema, schema + 1);
		assertEquals(schema + 1, config.getRepetition(scheduleID).getSchemaID(), "schema moved for repetitions");
		config.updateNewSchemaIDForAccount(5L, schema + 1, schema + 2);
		assertEquals(schema + 2, config.getRepetition(scheduleID).getSchemaID(), "schema moved for the account");
		config.updateSchemaIDForUser(5L, schema + 2, schema + 3);
		assertEquals(schema + 3, config.getRepetition(scheduleID).getSchemaID(), "schema moved for the user");
		config.deleteSchedule("moving", 5L, schema + 3);
	}

	@Test
	void gridScheduleFileSetsUpTheGridsOwnJobs() throws Exception
	{
		String sasQueue = SGSchedulePopulator.getSASDefaultQueue();
		SASThreadLocal.setToMainDatabase();
		assertEquals(300, RepetitionManager.getInstance(sasQueue).getPeriodic("ClusterMonitoringSchedule").getPeriodicity());
		Job audit = JobScheduler.getInstance(sasQueue).fetchJob("AuditMonitorSchedule");
		assertEquals("com.adventnet.sas.audit.AuditMonitorTask", audit.getClassName());
		// The next 00:30 in the default zone. At 10:00 it is tomorrow's 00:30; at 00:10 it is
		// today's 00:30.
		ZonedDateTime next = ZonedDateTime.now().with(LocalTime.of(0, 30));
		if(!next.isAfter(ZonedDateTime.now()))
		{
			next = next.plusDays(1);
		}
		assertEquals(next.toInstant().toEpochMilli(), audit.getTimeOfExecution(), "the audit job waits for the next 00:30");
	}
}
