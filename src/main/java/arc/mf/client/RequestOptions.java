package arc.mf.client;

import arc.utils.AbortableOperationHandler;

/**
 * Options for one request. Each option has a default here; subclasses override what they need.
 */
public class RequestOptions {

    public RequestOptions() {
    }

    public AbortableOperationHandler abortHandler() {

        return null;
    }

    public ServiceStatusHandler statusHandler() {

        return null;
    }

    /**
     * Milliseconds between status polls.
     */
    public int statusWaitTime() {

        return 1000;
    }

    public ServiceSequenceListener sequenceListener() {

        return null;
    }

    public boolean background() {

        return false;
    }

    public int retainHours() {

        return 0;
    }

    public String key() {

        return null;
    }

    public String description() {

        return null;
    }

    public boolean determineSupportedFeatures() {

        return true;
    }
}
