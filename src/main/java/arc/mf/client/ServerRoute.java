package arc.mf.client;

/**
 * Where a request is executed: execute mode 1 is local, 2 is the first of the distributed
 * servers and any other is all of them; a target names one server.
 */
public class ServerRoute {

    private int _emode;
    private String _target;

    public ServerRoute(int executeMode, String target) {

        _emode = executeMode;
        _target = target;
    }

    public int executeMode() {

        return _emode;
    }

    public String target() {

        return _target;
    }
}
