/*
 * Checked failure describing a lock held on an object. The constructor builds a readable message
 * from the lock details and keeps each detail for its accessor. save writes them as XML, with the
 * lock type and any expiry nested under a lock element.
 */
package arc.exception;

import arc.xml.CanSaveToXml;
import arc.xml.XmlWriter;

import java.util.Date;

public class LockedException extends Throwable
    implements CanSaveToXml
{
    public LockedException(
        String objectType,
        String object,
        String who,
        String scope,
        String lockType,
        Date   expiry)
    {
        super(message(objectType,object,who,scope,lockType,expiry));
        _objectType = objectType;
        _object = object;
        _who = who;
        _scope = scope;
        _lockType = lockType;
        _expiry = expiry;
    }

    private static String message(
        String objectType,
        String object,
        String who,
        String scope,
        String lockType,
        Date   expiry)
    {
        String msg;

        // Example: objectType "asset", object "12", lockType "write", who "u1" gives "asset 12 is
        // locked (write) by u1"; a null detail shows as "null".
        msg = objectType + " " + object + " is locked (" + lockType + ") by " + who;
        // Only a non-null scope is appended, after a comma.
        if (scope != null) {
            msg += ", " + scope;
        }
        return msg;
    }

    public String objectType() {
        return _objectType;
    }

    public String object() {
        return _object;
    }

    public String who() {
        return _who;
    }

    public String scope() {
        return _scope;
    }

    public String lockType() {
        return _lockType;
    }

    public Date expiry() {
        return _expiry;
    }

    @Override public void save(XmlWriter w) throws Throwable
    {
        w.add("object", new String[]{"type",_objectType}, _object);
        w.add("who",_who);
        w.add("scope",_scope);
        w.push("lock");
        w.add("type",_lockType);
        // Expiry is optional; a null expiry leaves that element out of the lock section.
        if (_expiry != null) {
            w.add("expiry",_expiry);
        }
        w.pop();
    }

    private String _objectType;
    private String _object;
    private String _who;
    private String _scope;
    private String  _lockType;
    private Date    _expiry;
}
