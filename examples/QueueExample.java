import com.zoho.wms.servercommon.components.executor.WMSTPExecutorFactory;
import com.zoho.wms.servercommon.components.queue.BufferedQueue;
import java.io.File;
import java.util.Arrays;

public class QueueExample {
	public static void main(String[] args) throws Exception {
		// keeps 3 events in memory, spills the rest to files in args[0]
		BufferedQueue queue = new BufferedQueue(args[0], "events", 3);
		if (args[1].equals("add")) {
			for (int i = 2; i < args.length; i++) queue.add(args[i]);
			queue.close();
			System.out.println("on disk: " + Arrays.toString(new File(args[0]).list()));
		} else {
			// a pool of one worker hands each queued event to the task, in order
			WMSTPExecutorFactory.createNewExecutor("printer", 1, 1, 1000, event -> System.out.println("handled " + event), 1, queue);
			while (!queue.isEmpty()) Thread.sleep(100);
			WMSTPExecutorFactory.shutdown("printer");
		}
	}
}
