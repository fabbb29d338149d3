/*
 * Polls the status of one server task at a fixed interval on a pooled daemon thread and passes
 * each result to a handler. start() marks the monitor active, calls the handler's begin() and
 * hands the monitor to an idle MonitorTask from the shared stack, or to a new thread if none is
 * idle. That task runs monitor(), which polls until stop() sets the flag and wakes it. The task
 * then puts itself back on the stack to wait for the next monitor.
 */
package arc.mf.client;

import arc.utils.CanAbort;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.util.Stack;

public class ServiceStatusMonitor implements CanAbort {

    private static class MonitorTask implements Runnable {
        private boolean _aborted = false;
        private ServiceStatusMonitor _sm;

        public MonitorTask() {

        }

        public synchronized void run() {

            while (!_aborted) {
                if (_sm == null) {
                    try {
                        // The thread sleeps on the task's own lock until monitor(sm) assigns work
                        // and notifies it.
                        wait();
                    } catch (Throwable t) {
                    }
                    continue;
                }
                try {
                    _sm.monitor();
                } finally {
                    // _sm is cleared before the task returns to the pool, so the next pass of the
                    // loop waits rather than running the same monitor again.
                    _sm = null;
                    ServiceStatusMonitor.completed(this);
                }
            }
        }

        public synchronized void monitor(ServiceStatusMonitor sm) {
            _sm = sm;
            notifyAll();
        }

    }

    private static Stack<MonitorTask> _monitors = new Stack<MonitorTask>();

    private ServerClient.Connection _cxn;
    private long _generator;
    private long _seq;
    private boolean _stopped;
    private boolean _active;
    private long _wait;
    private ServiceStatusHandler _sh;

    public ServiceStatusMonitor(ServerClient.Connection cxn, long generator, long seq, long wait,
            ServiceStatusHandler sh) {
        _cxn = cxn;
        _generator = generator;
        _seq = seq;
        _stopped = false;
        _active = false;
        _wait = wait;
        _sh = sh;
    }

    public synchronized void start() {
        if (_active) {
            return;
        }
        _active = true;
        _sh.begin();
        submit(this);
    }

    private synchronized void monitor() {
        while (!_stopped) {
            try {
                // wait() releases this monitor's lock, so stop() can enter and its notifyAll ends
                // the wait early. If _wait is 0, the thread waits until stop() is called.
                wait(_wait);
            } catch (Throwable e) {
            }
            if (_stopped) {
                break;
            }
            checkStatusNow();
        }
    }

    private static void submit(ServiceStatusMonitor sm) {
        MonitorTask mt = null;
        synchronized (_monitors) {
            if (_monitors.isEmpty()) {
                mt = new MonitorTask();
                Thread t = new Thread(mt, "Service Status Monitor");
                t.setDaemon(true);
                t.start();
            } else {
                mt = _monitors.pop();
            }
            // Setting _sm before a new thread reaches run() is enough, because run() checks _sm
            // before it waits.
            mt.monitor(sm);
        }
    }

    private static void completed(MonitorTask mt) {
        synchronized (_monitors) {
            _monitors.add(mt);
        }
    }

    /**
     * Repeated calls do nothing more, so completed() is called on the handler once, and only
     * after begin().
     */
    public synchronized void stop() {
        if (_stopped) {
            return;
        }
        _stopped = true;
        // completed() is reported only when start() has already called begin().
        if (_active) {
            _sh.completed();
        }
        notifyAll();
    }

    private void checkStatusNow() {
        try {
            // Each poll uses its own duplicate connection, closed afterwards. Any error is
            // swallowed, so one failed poll does not end the monitoring.
            ServerClient.Connection cxn = _cxn.duplicate(true);
            try {
                XmlStringWriter w = new XmlStringWriter();
                // The task is identified by _seq, with the generator as the "gen" attribute.
                w.add("id", new String[] { "gen", String.valueOf(_generator) }, _seq);
                w.add("if-possible", true);
                XmlDoc.Element re = cxn.execute("system.session.task.describe", w.document());
                XmlDoc.Element te = re.element("task");
                // A reply without a task element produces no status callback.
                if (te != null) {
                    ServiceStatus ss = new ServiceStatus(te);
                    _sh.status(ss);
                }
            } finally {
                cxn.close();
            }
        } catch (Throwable t) {
            // Silent
        }
    }

    @Override
    public void abort() throws Throwable {

        stop();
    }
}
