/*
 * Checks that the EngineShutdownWorker stays alive after being interrupted with an empty queue and
 * still calls shutdownEngine on an engine queued 200 ms later.
 */
package de.bravania.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EngineShutdownWorkerTest
{

	@Test
	void survivesAWakeUpWithAnEmptyQueueAndStillShutsDownQueuedEngines() throws Exception
	{
		EngineShutdownWorker worker = EngineShutdownWorker.getInstance();
		CountDownLatch stopped = new CountDownLatch(1);
		AbstractEngine engine = new AbstractEngine()
		{
			@Override
			public void startEngine()
			{
			}

			@Override
			public void shutdownEngine(boolean wait)
			{
				stopped.countDown();
			}
		};

		worker.interrupt();
		Thread.sleep(200);
		worker.addEngineShutdown(engine);

		// The latch is released by shutdownEngine; 5 s bounds the wait.
		assertTrue(stopped.await(5, TimeUnit.SECONDS));
		assertTrue(worker.isAlive());
	}
}
