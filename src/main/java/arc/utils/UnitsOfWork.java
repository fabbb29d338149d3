package arc.utils;

/**
 * A named counter of work, kept by a task alongside its plain totals (for example "bytes" next to
 * a count of files). A total of 0 or -1 means the total is not known.
 */
public class UnitsOfWork {

    public UnitsOfWork(String name, long total) {
        _name = name;
        _total = total;
    }

    public String name() {
        return _name;
    }

    public synchronized long total() {
        return _total;
    }

    public synchronized long unitsCompleted() {
        return _completed;
    }

    public synchronized long unitsFailed() {
        return _failed;
    }

    public synchronized void incrementTotal(long nb) {
        _total += nb;
    }

    public synchronized void setTotal(long total) {
        _total = total;
    }

    public synchronized void completedTask() {
        _completed += 1;
    }

    public synchronized void completedTasks(long nb) {
        _completed += nb;
    }

    public synchronized void setCompletedTasks(long nb) {
        _completed = nb;
    }

    public synchronized void failedTasks(long nb) {
        _failed += nb;
    }

    private String _name;
    private long _total;
    private long _completed = 0;
    private long _failed = 0;
}
