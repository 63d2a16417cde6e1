/*
 * Keeps up to size processor threads for one kind of event, synchronous or not, and replaces any
 * that ends. Every change to the processor list happens under this object's lock. start,
 * processorFinished and the unlock all call createProcessors, which stops at the first thread that
 * cannot start and locks creation. close clears running and interrupts the threads, which then
 * leave the list without being replaced.
 */
package com.torretix.products.gateway.event.process;

import com.torretix.products.gateway.util.LoggerUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A fixed number of processor threads that take events from the EventPool. A processor that
 * ends is replaced; when a processor can not be started, creation is locked until an
 * administrator calls resetResourceCreationRetryFlag().
 */
public class EventProcessorPool {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(EventProcessorPool.class);

    private String name;
    private int size;
    private boolean synchronous;
    /**
     * The started threads, guarded by the pool's lock.
     */
    private List processors = new ArrayList();
    private boolean resourceCreationLocked = false;
    /**
     * Volatile because processor threads read it through isRunning without taking the lock.
     */
    private volatile boolean running = false;
    /**
     * Only grows, so names stay distinct: pool p of size 2 names its threads p-1 and p-2, and a
     * later replacement p-3.
     */
    private int createdCount = 0;

    public EventProcessorPool(String name, int size, boolean synchronous) {
        this.name = name;
        this.size = size;
        this.synchronous = synchronous;
    }

    public synchronized void start() {
        running = true;
        createProcessors();
    }

    private void createProcessors() {
        // After a failed start the lock check ends the loop, which would otherwise try again
        // forever.
        while (running && !resourceCreationLocked && processors.size() < size) {
            EventProcessor processor = new EventProcessor(this, name + "-" + (++createdCount), synchronous);
            try {
                processor.start();
                // Added after start, yet a thread that ends at once still finds itself in the
                // list, because processorFinished needs this lock, which the caller holds.
                processors.add(processor);
            }
            catch (Throwable t) {
                resourceCreationLocked = true;
                debugLogger.error("Processor of pool " + name + " could not be started; creation is locked.", t);
            }
        }
    }

    /**
     * Unlocks processor creation and starts the processors missing.
     */
    public synchronized void resetResourceCreationRetryFlag() {
        resourceCreationLocked = false;
        debugLogger.info("Processor creation of pool " + name + " unlocked.");
        createProcessors();
    }

    synchronized void processorFinished(EventProcessor processor) {
        processors.remove(processor);
        createProcessors();
    }

    boolean isRunning() {
        return running;
    }

    public synchronized void close() {
        running = false;
        for (int i = 0; i < processors.size(); i++) {
            ((EventProcessor)processors.get(i)).interrupt();
        }
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public synchronized int getRunningProcessorCount() {
        return processors.size();
    }

    public synchronized boolean isResourceCreationLocked() {
        return resourceCreationLocked;
    }
}
