/*
 * Runs a background thread that reads the device's logcat output at the level LogManager reports
 * and writes the matching lines through its LogFileManager. onCreate prepares LogManager and then
 * calls start, which launches a LoggerRunnable held in a static field, so all instances of the
 * service share one logging thread. onDestroy does not stop that thread at once: scheduleStop
 * queues a cancel for CANCEL_WAIT_TIME_S seconds later, and a start inside that window withdraws
 * the queued stop, so logging carries on without a gap. Clients bind through LoggerBinder to reach
 * the service and call restart, isRunning and the LogManager getters.
 */
package com.brivivik.whs.util.logging;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoggerService extends Service {
	private static final String TAG = LoggerService.class.getSimpleName();
	/**
	 * Seconds between onDestroy and the real stop; a service recreated within 15 s keeps the same
	 * logging thread.
	 */
	private static final long CANCEL_WAIT_TIME_S = 15;
	
	/**
	 * One static scheduler shared by every service instance; it only runs the delayed stop tasks.
	 */
	private static ScheduledExecutorService _cancelExecutor = Executors.newSingleThreadScheduledExecutor();
	
	private class LoggerRunnable implements Runnable {
		private static final int NORMAL = 0;
		private static final int CANCELLED = 1;
		private static final int FAILED = 2;

		/**
		 * Set by cancel from another thread and read on every pass, hence volatile. FAILED only
		 * ends the inner read loop; the outer loop then relaunches logcat, because only CANCELLED
		 * ends it.
		 */
		private volatile int _runState;

		@Override
		public void run() {
			_runState = NORMAL;
			
			LogFileManager logFileManager = _logManager.getLogFileManager();

			while (_runState != CANCELLED) {
				// The level is read again on each relaunch, so a level change takes effect the
				// next time logcat is reopened, for example after restart.
				String level = LogManager.getLogcatLevel(_logManager.getLoggingLevel());
				BufferedReader reader = null;
				java.lang.Process process = null;
				_runState = NORMAL;
				
				try {
					// "-v time" prefixes each line with a timestamp, and "-s" with "*:level" drops
					// every tag below that level.
					process = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "-s", "*:" + level });
					reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 32768);
					String line;
					int pid = android.os.Process.myPid();
					// Keep lines from this process and lines tagged DEBUG.
					Pattern pattern = Pattern.compile(".*(" + Integer.toString(pid) + "\\):|/DEBUG).*");
					// Created on the first line and reset for each later line, so no new matcher
					// is built per line.
					Matcher matcher = null;

					// readLine blocks, so a cancel is only noticed after the next line arrives or
					// logcat ends.
					while (_runState == NORMAL) {
						if ((line = reader.readLine()) != null) {
							if (matcher != null) {
								matcher.reset(line);
							} else {
								matcher = pattern.matcher(line);
							}
							if (matcher.matches()) {
								logFileManager.writeLogToFile(line);
							}
							
						} else {
							// When no line is available logcat has ended; it waits 1 s and the
							// outer loop reopens logcat.
							Thread.sleep(1000);
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					_runState = FAILED;
				} 
				catch (InterruptedException e) {
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e) {
						}
					}
					if (process != null) {
						process.destroy();
					}
				}
				// Runs after every logcat session, including the last one after cancel, so no file
				// is left open between sessions.
				logFileManager.closeCurrentFile();
			}
			
			// Clears the shared reference only if it still points at this runnable, so an older
			// thread finishing late does not wipe a newer runnable started by restart.
			synchronized (LoggerService.class) {
				if (s_loggerRunnable == this) {
					s_loggerRunnable = null;
				}
			}
		}

		public void cancel() {
			_runState = CANCELLED;
		}
	}

	private static ScheduledFuture<?> s_cancelRunnable;
	private static LoggerRunnable s_loggerRunnable;
	
	public class LoggerBinder extends Binder {
		public LoggerService getService() {
			return LoggerService.this;
		}
	}
	
	private LoggerBinder _binder = new LoggerBinder();
	private LogManager _logManager;
	
	public LoggerService() {
		_logManager = LogManager.getInstance();
	}
	
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		// prepare must run before start, because the runnable reads the file manager and level
		// from LogManager as soon as it starts.
		LogManager.getInstance().prepare(this);
		start();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return _binder;
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		scheduleStop();
		LogManager.getInstance().release();
		super.onDestroy();
	}

	public void start() {
		synchronized (LoggerService.class) {
			if (s_cancelRunnable != null) {
				Log.i(TAG, "Cancelling stop");
				// cancel(false) does not interrupt a stop task that has already begun; that task's
				// own null check under the lock decides whether it acts.
				s_cancelRunnable.cancel(false);
				s_cancelRunnable = null;
			}
			
			// Ensures at most one registered logging runnable; a second start while one runs only
			// cancels any pending stop.
			if (s_loggerRunnable == null) {
				Log.i(TAG, "Starting logging");
				s_loggerRunnable = new LoggerRunnable();
				Thread loggerThread = new Thread(s_loggerRunnable);
				loggerThread.start();
			}
		}
	}
	
	public void stop() {
		if (s_loggerRunnable != null) {
			Log.i(TAG, "Stopping logging");
			// cancel only sets a flag; the thread exits after its current readLine returns.
			s_loggerRunnable.cancel();
			s_loggerRunnable = null;
		}
	}
	
	public void scheduleStop() {
		Log.i(TAG, "Scheduling logging thread stop");
		s_cancelRunnable = _cancelExecutor.schedule(new Runnable() {
			@Override
			public void run() {
	    		synchronized (LoggerService.class) {
	    			// start nulls s_cancelRunnable under the same lock, so a stop that fired but
	    			// had not yet taken the lock does nothing once logging has been restarted.
	    			if (s_cancelRunnable != null) {
	    				stop();
	    				s_cancelRunnable = null;
	    			}
	    		}
			}
		}, CANCEL_WAIT_TIME_S, TimeUnit.SECONDS);
	}
	
	public void restart() {
		Log.i(TAG, "restart");
		// stop clears the field so that start builds a new runnable; the old thread winds down on
		// its own and may overlap briefly with the new one.
		stop();
		start();
	}
	
	public boolean isRunning() {
		// Reports whether a runnable is registered, not whether its thread is still alive.
		return (s_loggerRunnable != null);
	}
	
	public String getDefaultLoggingLevel() {
		return _logManager.getDefaultLevel();
	}
	
	public int getDefaultMaxNumberFiles() {
		return _logManager.getDefaultMaxNumberFiles();
	}
	
	public LogFileManager getLogFileManager() {
		return _logManager.getLogFileManager();
	}
}
