/*
 * Runs tasks asynchronously on one shared cached thread pool. Its threads are daemon threads, so
 * queued or running tasks do not stop the JVM from exiting.
 */
package de.kfz3000.globals.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Utils
{
	private static final AtomicInteger		threadNumber	= new AtomicInteger();
	/**
	 * The cached pool starts threads on demand and reuses idle ones. The counter is incremented
	 * before each thread is named, so threads are named Utils-execute-1, then 2, and so on.
	 */
	private static final ExecutorService	executor		= Executors.newCachedThreadPool(runnable -> {
																Thread thread = new Thread(runnable, "Utils-execute-" + threadNumber.incrementAndGet());
																thread.setDaemon(true);
																return thread;
															});

	private Utils()
	{
	}

	/**
	 * Führt das Runnable asynchron auf einem gemeinsamen Daemon-Thread-Pool aus
	 */
	public static void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}
}
