/*
 * A single background thread that shuts down registered engines one after another by calling
 * shutdownEngine(true) on each. getInstance creates and starts it on first use. addEngineShutdown
 * queues an engine and wakes the thread. run waits on the object's monitor while the state is
 * STARTED and the queue is empty. shutdownEngine switches to STOPPING, wakes the thread and joins
 * it. Engines still queued when the state leaves STARTED are never shut down, because the loop
 * breaks before polling.
 */
package de.bravania.client;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineShutdownWorker extends Thread implements Engine {

	private final static Logger LOG = LoggerFactory.getLogger(EngineShutdownWorker.class);
	
	private static EngineShutdownWorker instance;

	public synchronized static EngineShutdownWorker getInstance() {

		if (instance == null) {
			
			instance = new EngineShutdownWorker();
			
			try {
				instance.startEngine();
			} catch (EngineException e) {
				e.printStackTrace();
			}
		}

		return instance;
	}
	
	private EngineState state;
	private Queue<Engine> shutdownEngines = new LinkedBlockingDeque<>();
	
	private EngineShutdownWorker() {
		super("EngineShutdownWorker");
		state = EngineState.INITIALIZED;
	}
	
	public synchronized void addEngineShutdown(Engine engine) {
		
		if (engine == null) {
			return;
		} else if (shutdownEngines.contains(engine)) {
			return;
		}
		
		shutdownEngines.add(engine);
		
		this.notify();
	}
	
	@Override
	public void run() {

		Engine shutdownEngine = null;
		
		while (true) {
			
			synchronized (this) {
				
				// The loop re-checks after every wake-up and swallows interrupts, so only a queued
				// engine or a state change ends the wait.
				while (state == EngineState.STARTED && shutdownEngines.size() == 0) {
					try {
						this.wait();
					} catch (InterruptedException e) {}					
				}
				
				if (state != EngineState.STARTED) {
					break;
				}
				
				shutdownEngine = shutdownEngines.poll();
			}
			
			try {
				// The engine is shut down outside the lock, so addEngineShutdown can still queue
				// engines while a slow shutdown is running.
				shutdownEngine.shutdownEngine(true);
			} catch (EngineException e) {}
		}
	}	

	@Override
	public EngineState getEngineState() {
		return state;
	}

	@Override
	public synchronized void startEngine() throws EngineException {

		if (state != EngineState.INITIALIZED) {
			return;
		}
		
		state = EngineState.STARTING;
		
		this.start();
		
		state = EngineState.STARTED;
	}

	@Override
	public void shutdownEngine(boolean wait) throws EngineException {

		if (!wait) {
			throw new IllegalArgumentException("Diese Engine unterst\u00fctzt keinen ansychronen Aufruf der shutdown-Methode");
		}
		
		synchronized(this) {
			
			if (state != EngineState.STARTED) {
				return;
			}
			
			state = EngineState.STOPPING;	
			
			this.notify();
		}
		
		try {
			this.join(10 * 1000);
		} catch (InterruptedException e) {
			LOG.error("Fehler beim Joinen des EngineShutdownWorker", e);
		}		
		
		// The state becomes STOPPED even if the join gave up after 10 seconds while the thread was
		// still busy.
		state = EngineState.STOPPED;
	}

	@Override
	public void addEngineListener(EngineListener listener) {
		throw new IllegalArgumentException("Methode nicht implementiert");
	}

	@Override
	public void removeEngineListener(EngineListener listener) {
		throw new IllegalArgumentException("Methode nicht implementiert");
	}
}
