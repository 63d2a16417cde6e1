/*
 * Holds, in one shared instance, the two processor pools and the persistance listener that
 * GatewayEvent uses to save each state change. initialize() builds all three from the current
 * settings and then starts the pools. close() stops the pools and then the retries manager.
 */
package com.torretix.products.gateway.event;

import com.torretix.products.gateway.config.GatewayConfig;
import com.torretix.products.gateway.event.persistance.PersistanceListener;
import com.torretix.products.gateway.event.process.EventProcessorPool;
import com.torretix.products.gateway.event.retry.EventRetriesManager;

/**
 * Owns the processor pools and the persistance listener of the running gateway.
 */
public class EventManager {
    private static EventManager instance = null;

    private EventProcessorPool asyncEventProcessorPool;
    private EventProcessorPool syncEventProcessorPool;
    private PersistanceListener persistanceListener;

    private EventManager() {
    }

    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Starts saving events and the processor pools, sized by settings asyncProcessorPoolSize
     * and syncProcessorPoolSize.
     */
    public synchronized void initialize() {
        GatewayConfig config = GatewayConfig.getInstance();
        persistanceListener = new PersistanceListener();
        // A pool size defaults to 2 when its setting is absent. A value that is not a whole number
        // makes getIntSetting throw NumberFormatException before either pool starts, though the
        // listener already exists by then.
        asyncEventProcessorPool = new EventProcessorPool("asyncProcessorPool", config.getIntSetting("asyncProcessorPoolSize", 2), false);
        syncEventProcessorPool = new EventProcessorPool("syncProcessorPool", config.getIntSetting("syncProcessorPoolSize", 2), true);
        asyncEventProcessorPool.start();
        syncEventProcessorPool.start();
    }

    public synchronized void close() {
        // Both pools are created together in initialize(), so checking one shows whether a start
        // happened. A close before initialize would otherwise dereference null, while the retries
        // manager is still closed in either case.
        if (asyncEventProcessorPool != null) {
            asyncEventProcessorPool.close();
            syncEventProcessorPool.close();
        }
        EventRetriesManager.close();
    }

    public EventProcessorPool getAsyncEventProcessorPool() {
        return asyncEventProcessorPool;
    }

    public EventProcessorPool getSyncEventProcessorPool() {
        return syncEventProcessorPool;
    }

    /**
     * This is null until initialize() runs, and GatewayEvent.setStateForce then skips saving.
     */
    public PersistanceListener getPersistanceListener() {
        return persistanceListener;
    }
}
