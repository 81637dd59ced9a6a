/*
 * Runs as a thread that watches one file for creation and deletion and reports each matching event
 * to a WatchFileListener. WatchService registers only directories, so the file's parent directory
 * is watched, and events for other entries in it are dropped by comparing resolved paths. The
 * thread ends at once when the file is null or a directory, and otherwise on an IOException or an
 * interrupt while waiting for events.
 */
package com.zoho.sas.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WatchFile extends Thread{
	
	private static final Logger LOGGER = Logger.getLogger(WatchFile.class.getName());
	
	private File filePath = null;
	
	private WatchFileListener wfl;
	
	public WatchFile(File filePath, WatchFileListener wfl) {
		this.filePath = filePath;
		this.wfl = wfl;
	}
	
	@Override
	public void run() {
		try{
			if(filePath == null) {
				LOGGER.log(Level.SEVERE, "File to be watched is null. Exiting the WatchFile thread ...");
				return;
			}
			else if(filePath .isDirectory()) {
				LOGGER.log(Level.SEVERE, "File to be watched:"+filePath.getAbsolutePath()+" is a directory. Exiting the WatchFile thread ...");
				return; 
			}
			Path watchedDir = filePath.getAbsoluteFile().getParentFile().toPath();
			Path watchedFile = filePath.getAbsoluteFile().toPath();
			
			try(WatchService watchService = watchedDir.getFileSystem().newWatchService()) {
				// Only create and delete are registered, so writing to an existing file raises no
				// callback.
				watchedDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);

				LOGGER.log(Level.INFO, "Started watching the file:" +filePath.getAbsolutePath());
				while(true) {
					WatchKey watchKey = watchService.take(); //It is a blocking call. Will wait until the event is happened.
					List<WatchEvent<?>> events = watchKey.pollEvents();
					
					for(WatchEvent<?> event : events) {
						
						// The event context is a name relative to the watched directory, so it is
						// resolved against it before being compared with the absolute path of the
						// watched file.
						Path changedFile = watchedDir.resolve((Path) event.context());
						
						if(watchedFile.equals(changedFile)) {
							
							WatchEvent.Kind fileOperation = event.kind();

		                    if (fileOperation == StandardWatchEventKinds.ENTRY_CREATE) {
		                        wfl.onCreate();
		                    } else if (fileOperation == StandardWatchEventKinds.ENTRY_DELETE) {
		                        wfl.onDelete();
		                    }
						}
						
					}
					
					watchKey.reset(); //watch key will be invalid if it is not reset after every poll
				}

			}
		}catch(IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occured while watching file:"+filePath.getAbsolutePath(), e);
		} catch (InterruptedException e) {
			// Interrupting the thread is how the endless loop stops: take throws, and
			// try-with-resources has already closed the watch service.
			LOGGER.log(Level.SEVERE, "WatchFile thread for file:"+filePath.getAbsolutePath()+" is interrupted. Exiting ...");
		}
	}

}
