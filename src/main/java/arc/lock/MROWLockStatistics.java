/*
 * Holds grant counts and total wait times for shared and exclusive lock grants, fixed at
 * construction, and writes them as XML. describe writes an "exclusive" element and then a "shared"
 * element. Each element always has the grant count, and adds the total and average wait in
 * nanoseconds only when the count is above zero.
 */
package arc.lock;

import arc.utils.NumberUtil;
import arc.xml.XmlWriter;

public class MROWLockStatistics {

    private long _nbShared;
    private long _sharedWaitTime;
    private long _nbExclusive;
    private long _exclusiveWaitTime;

    public MROWLockStatistics(long nbShared, long sharedWaitTime, long nbExclusive, long exclusiveWaitTime) {
        _nbShared = nbShared;
        _sharedWaitTime = sharedWaitTime;
        _nbExclusive = nbExclusive;
        _exclusiveWaitTime = exclusiveWaitTime;
    }

    public long numberOfSharedGrants() {
        return _nbShared;
    }

    public long totalSharedGrantWaitTime() {
        return _sharedWaitTime;
    }

    public long numberOfExclusiveGrants() {
        return _nbExclusive;
    }

    public long totalExclusiveGrantWaitTime() {
        return _exclusiveWaitTime;
    }

    public void describe(XmlWriter w) throws Throwable {
        w.push("exclusive");
        w.add("total-granted", _nbExclusive);
        // This guard prevents division by zero in the average. For example, 4 grants with 2000 ns
        // total give an average of 500.0, formatted by NumberUtil.doubleToString with 4 as its
        // precision argument.
        if (_nbExclusive > 0) {
            w.add("total-time-waiting-to-grant", new String[] { "unit", "nanosecs" }, _exclusiveWaitTime);
            double eavg = (double) _exclusiveWaitTime / _nbExclusive;
            w.add("average-time-wating-to-grant", new String[] { "unit", "nanosecs" },
                  NumberUtil.doubleToString(eavg, 4));
        }
        // The exclusive element is closed before the shared element opens, so the two are siblings
        // rather than nested.
        w.pop();
        w.push("shared");
        w.add("total-granted", _nbShared);
        if (_nbShared > 0) {
            w.add("total-time-waiting-to-grant", new String[] { "unit", "nanosecs" }, _sharedWaitTime);
            double savg = (double) _sharedWaitTime / _nbShared;
            w.add("average-time-wating-to-grant", new String[] { "unit", "nanosecs" },
                  NumberUtil.doubleToString(savg, 4));
        }
        w.pop();
    }
}
