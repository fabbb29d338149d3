package arc.mf.client;

import arc.xml.XmlDoc;

import java.util.Date;

/**
 * Class that wraps up server (service) progress information.
 * 
 */
public class ServiceStatus {

    /**
     * The toString forms are the same strings the constructor parses, so a state converts to and
     * from its text form.
     */
    public static enum State {
        PENDING, EXECUTING, COMPLETE, ABORT_PENDING, ABORTED, FAILED, SUSPENDED;

        public String toString() {

            switch (this) {
            case PENDING:
                return "pending";
            case EXECUTING:
                return "executing";
            case COMPLETE:
                return "complete";
            case ABORT_PENDING:
                return "abort-pending";
            case ABORTED:
                return "aborted";
            case FAILED:
                return "failed";
            case SUSPENDED:
                return "suspended";

            }
            // Reached only if a constant is added without its own case.
            return "unknown";
        }
    }

    private String _service;
    private Date _start;
    private State _state;
    private double _duration;
    private long _total;
    private long _processed;
    private long _completed;
    /**
     * Starts at -1 so counting() stays false unless an evaluated count is read.
     */
    private long _evaluated = -1;
    private long _failed;
    private String _activity;

    /**
     * Builds the status from a task element. A state string not in the list leaves _state null.
     */
    protected ServiceStatus(XmlDoc.Element xe) throws Throwable {

        _service = xe.value("@type");
        _start = xe.dateValue("start-time");
        String state = xe.value("state");
        if (state.equals("pending")) {
            _state = State.PENDING;
        } else if (state.equals("executing")) {
            _state = State.EXECUTING;
        } else if (state.equals("complete")) {
            _state = State.COMPLETE;
        } else if (state.equals("abort-pending")) {
            _state = State.ABORT_PENDING;
        } else if (state.equals("aborted")) {
            _state = State.ABORTED;
        } else if (state.equals("failed")) {
            _state = State.FAILED;
        } else if (state.equals("suspended")) {
            _state = State.SUSPENDED;
        }
        // A missing exec-time gives a duration of 0.
        _duration = xe.doubleValue("exec-time", 0);

        // -1 marks a count the server did not send. Failures instead default to 0.
        _total = xe.longValue("total", -1);
        _processed = xe.longValue("processed", -1);
        _completed = xe.longValue("completed", -1);
        // The evaluated count is read only when completed is absent. So counting() is true only
        // while that count is given and completed is not.
        if (_completed == -1) {
            _evaluated = xe.longValue("total/@evaluated", -1);
        }
        _failed = xe.longValue("failed", 0);
        _activity = xe.value("activity");
    }

    /**
     * The service that is executing.
     * 
     * @return The service.
     */
    public String service() {
        return _service;
    }

    /**
     * Return the start time as a date instance.
     * 
     * @return The start time.
     */
    public Date startTime() {
        return _start;
    }

    /**
     * The state of the service. Can be one of {@link State#PENDING PENDING},
     * {@link State#EXECUTING EXECUTING}, {@link State#COMPLETE COMPLETE},
     * {@link State#ABORT_PENDING ABORT_PENDING}, {@link State#ABORTED ABORTED},
     * {@link State#FAILED FAILED} or {@link State#SUSPENDED SUSPENDED}.
     * 
     * @return The state.
     */
    public State state() {
        return _state;
    }

    /**
     * The execution duration in seconds (0 if not given).
     * 
     * @return execution duration in seconds.
     */
    public double duration() {
        return _duration;
    }

    /**
     * The activity message associated with the status.
     * 
     * @return The status message.
     */
    public String activity() {
        return _activity;
    }

    /**
     * Indicates if the set of inputs is being evaluated.
     * 
     * @return True if counting taking place.
     */
    public boolean counting() {
        if (_evaluated == -1) {
            return false;
        }
        return true;
    }

    /**
     * The number of inputs that have been processed.
     * 
     * @return The number that are processed;
     */
    public long processed() {
        return _processed;
    }

    /**
     * The total number of inputs.
     * 
     * @return The total number.
     */
    public long total() {
        return _total;
    }

    /**
     * The total number of inputs that have been evaluated.
     * 
     * @return The number.
     */
    public long evaluated() {
        return _evaluated;
    }

    /**
     * The total number of inputs that have been completed.
     * 
     * @return The number.
     */
    public long completed() {
        return _completed;
    }

    /**
     * The number of failed entries so far.
     * 
     * @return The number of failures.
     */
    public long failed() {
        return _failed;
    }
}
