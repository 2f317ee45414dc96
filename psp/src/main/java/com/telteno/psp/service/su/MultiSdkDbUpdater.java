package com.telteno.psp.service.su;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ThrowableRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invokes SUPs database update-routine for multiple SDKs.
 */
public class MultiSdkDbUpdater implements XmlDbUpdater {

    private final transient Logger logger;
    private final Iterable<ThrowableRunnable<Exception>> updaters;
    /**
     * Volatile so isUpdating can be read without waiting on the lock held by update.
     */
    private volatile boolean isUpdating = false;

    /**
     * @see MultiSdkDbUpdater#MultiSdkDbUpdater(Logger, Iterable)
     */
    public MultiSdkDbUpdater(Iterable<ThrowableRunnable<Exception>> updaters) {
        this(LoggerFactory.getLogger(ClassExtensionsKt.thisClass()), updaters);
    }

    /**
     * @param updaters runnables that invokes update on particular SDK
     */
    public MultiSdkDbUpdater(Logger logger, Iterable<ThrowableRunnable<Exception>> updaters) {
        this.logger = logger;
        this.updaters = updaters;
    }

    @Override
    public synchronized void update() {
        // The finally block clears the flag even if an updater throws an unchecked error.
        isUpdating = true;

        try {
            invokeUpdaters();
        } finally {
            isUpdating = false;
        }
    }

    private void invokeUpdaters() {
        // Updaters run one after another in iteration order.
        for (ThrowableRunnable<Exception> u : updaters) {
            invoke(u);
        }
    }

    /**
     * invoke() method ensures that that failure of one SDK doesn't affect update of others.
     */
    private void invoke(ThrowableRunnable<Exception> u) {
        try {
            u.run();
        } catch (Exception ex) {
            logger.error("Error while refreshing Software Updater databases", ex);
        }
    }

    @Override
    public boolean isUpdating() {
        return isUpdating;
    }
}
