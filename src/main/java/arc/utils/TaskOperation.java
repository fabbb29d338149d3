package arc.utils;

import arc.clock.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * The counters of one (possibly nested) set of work in a Task: a name, the total, how many units
 * were processed, done and failed, and any named units of work. The clock starts when the
 * operation is created and restarts when a set begins.
 */
public class TaskOperation {

    public TaskOperation() {
        _startTime = SystemClock.currentTimeMillis();
    }

    public synchronized String name() {
        return _name;
    }

    public synchronized void setName(String name) {
        _name = name;
    }

    public synchronized long total() {
        return _total;
    }

    public synchronized long processed() {
        return _processed;
    }

    public synchronized long done() {
        return _done;
    }

    public synchronized long failed() {
        return _failed;
    }

    public synchronized void addUnitOfWork(UnitsOfWork uow) {
        _uows = ListUtil.addTo(_uows, uow);
    }

    public synchronized boolean removeUnitOfWork(UnitsOfWork uow) {
        if (_uows == null) {
            return false;
        }
        return _uows.remove(uow);
    }

    /**
     * The counts of a name that is not present are 0.
     */
    public synchronized long unitsOfWorkTotal(String name) {
        UnitsOfWork uow = unitOfWork(name);
        return uow == null ? 0 : uow.total();
    }

    public synchronized long unitsOfWorkCompleted(String name) {
        UnitsOfWork uow = unitOfWork(name);
        return uow == null ? 0 : uow.unitsCompleted();
    }

    public synchronized long unitsOfWorkFailed(String name) {
        UnitsOfWork uow = unitOfWork(name);
        return uow == null ? 0 : uow.unitsFailed();
    }

    public synchronized UnitsOfWork unitOfWork(String name) {
        if (_uows != null) {
            for (UnitsOfWork uow : _uows) {
                if (StringUtil.equals(uow.name(), name)) {
                    return uow;
                }
            }
        }
        return null;
    }

    /**
     * A copy, or null when there are none.
     */
    public synchronized List<UnitsOfWork> unitsOfWork() {
        if (_uows == null) {
            return null;
        }
        return new ArrayList<UnitsOfWork>(_uows);
    }

    /**
     * The list is copied, but the units in it stay shared with the caller. Null removes them all.
     */
    public synchronized void setUnitsOfWork(List<UnitsOfWork> uows) {
        _uows = (uows == null) ? null : new ArrayList<UnitsOfWork>(uows);
    }

    /**
     * Seconds from the start (creation or beginSet) to endSet, or to now if the set has not
     * ended.
     */
    public synchronized double execTimeInSeconds() {
        long end = (_endTime == 0) ? SystemClock.currentTimeMillis() : _endTime;
        return (end - _startTime) / 1000.0;
    }

    public synchronized void beginSet() {
        _begun = true;
        _startTime = SystemClock.currentTimeMillis();
        _endTime = 0;
    }

    public synchronized boolean hasBegunSet() {
        return _begun;
    }

    public synchronized void endSet() {
        _begun = false;
        _endTime = SystemClock.currentTimeMillis();
    }

    public synchronized void setTotal(long total) {
        _total = total;
    }

    public synchronized void incrementTotal(long nb) {
        _total += nb;
    }

    public synchronized void incrementProcessed(long nb) {
        _processed += nb;
    }

    public synchronized void incrementDone() {
        _done += 1;
    }

    public synchronized void incrementDone(long nb) {
        _done += nb;
    }

    public synchronized void setDone(long nb) {
        _done = nb;
    }

    public synchronized void incrementFailed(long nb) {
        _failed += nb;
    }

    private String _name;
    private long _total = 0, _processed = 0, _done = 0, _failed = 0;
    private List<UnitsOfWork> _uows = null;
    private boolean _begun = false;
    private long _startTime, _endTime = 0;
}
