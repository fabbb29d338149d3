package arc.mf.client;

import arc.utils.ListUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one service call on its own copy of a connection. Inputs can be given at construction
 * size, added later, or passed to execute.
 */
public class ServiceRequest {

    private ServerClient.Connection _cxn; /*
                                           * Connection on which this request is
                                           * based
                                           */

    private ServerRoute _proute; /*
                                  * Route that is connected to the server hosting
                                  * the service
                                  */

    private String _service; /*
                              * The service
                              */

    private String _args; /*
                           * XML service arguments
                           */

    private List<ServerClient.Input> _ins; /*
                                            * The list of inputs
                                            */

    private RequestOptions _ops;

    /**
     * Creates a service request.
     *
     * @param cxn
     *            Connection on which to make the request.
     * @param service
     *            The service to request.
     * @param args
     *            The (optional) XML arguments (inside <code>service></code>
     *            element)
     * @param nbInputs
     *            The (optional) number of inputs that may be added to the
     *            request
     * @throws Throwable
     */
    public ServiceRequest(ServerClient.Connection cxn, String service, String args,
            int nbInputs) throws Throwable {
        this(cxn, null, service, args, nbInputs);
    }

    /**
     * Creates a service request.
     *
     * @param cxn
     *            Connection on which to make the request.
     * @param route
     *            Route to connect to the server. Null for direct.
     * @param service
     *            The service to request.
     * @param args
     *            The (optional) XML arguments (inside <code>service></code>
     *            element)
     * @throws Throwable
     */
    public ServiceRequest(ServerClient.Connection cxn, ServerRoute route, String service,
            String args) throws Throwable {
        this(cxn, route, service, args, 0);
    }

    /**
     * Creates a service request.
     *
     * @param cxn
     *            Connection on which to make the request.
     * @param route
     *            Route to connect to the server. Null for direct.
     * @param service
     *            The service to request.
     * @param args
     *            The (optional) XML arguments (inside <code>service></code>
     *            element)
     * @param nbInputs
     *            The (optional) number of inputs that may be added to the
     *            request
     * @throws Throwable
     */
    public ServiceRequest(ServerClient.Connection cxn, ServerRoute route, String service,
            String args, int nbInputs) throws Throwable {
        this(cxn, route, service, args, nbInputs, null);
    }

    /**
     * Creates a service request.
     *
     * @param cxn
     *            Connection on which to make the request.
     * @param route
     *            Route to connect to the server. Null for direct.
     * @param service
     *            The service to request.
     * @param args
     *            The (optional) XML arguments (inside <code>service></code>
     *            element)
     * @param nbInputs
     *            The (optional) number of inputs that may be added to the
     *            request
     * @param ops
     *            The (optional) request options
     * @throws Throwable
     */
    public ServiceRequest(ServerClient.Connection cxn, ServerRoute route, String service,
            String args, int nbInputs, RequestOptions ops) throws Throwable {
        // The request keeps a duplicate, so close() and abort() release this copy and leave cxn
        // open. A null cxn throws here.
        _cxn = cxn.duplicate(true);
        _proute = route;
        _service = service;
        _args = args;
        _ops = ops;
        // Zero leaves the list null and add() creates it on first use. A negative count makes the
        // ArrayList constructor throw.
        _ins = nbInputs == 0 ? null : new ArrayList<ServerClient.Input>(nbInputs);
    }

    /**
     * Return the name of the service for this request.
     */
    public String service() {
        return _service;
    }

    /**
     * Return the connection used for execution of this request.
     *
     * @return The connection to use for execution.
     */
    protected ServerClient.Connection connection() {
        return _cxn;
    }

    /**
     * Adds an input to the list of inputs for this request.
     *
     * @param in
     *            The input
     */
    public void add(ServerClient.Input in) {
        if (_ins == null) {
            _ins = new ArrayList<ServerClient.Input>();
        }
        _ins.add(in);
    }

    /**
     * Closes the request and releases its connection.
     *
     * @throws Throwable
     */
    public void close() throws Throwable {
        // Calling this twice does nothing the second time, because the connection is cleared.
        if (_cxn != null) {
            _cxn.close(false);
            _cxn = null;
        }
    }

    /**
     * Aborts and discards the request.
     *
     * @throws Throwable
     */
    public void abort() throws Throwable {
        // Like close(), this is a no-op once the connection is cleared. The connection is
        // discarded rather than closed normally.
        if (_cxn != null) {
            _cxn.closeAndDiscard();
            _cxn = null;
        }
    }

    /**
     * Return true if the request is intended to run in the background on the
     * server.
     *
     * @return True if run in the background
     */
    public boolean background() {
        if (_ops == null) {
            return false;
        }
        return _ops.background();
    }

    /**
     * Get the default for the number of concurrent transmissions. The default is
     * 1.
     *
     * @return The default number of concurrent threads
     */
    @Deprecated
    public static int defaultNumberConcurrentTransmissions() {
        return 1;
    }

    /**
     * Ignored.
     *
     * @param nb
     *            Default number of concurrent transmissions.
     */
    @Deprecated
    public static void setDefaultNumberConcurrentTransmissions(int nb) {
        // ignore
    }

    /**
     * Ignored.
     *
     * @param nb
     *            The number of concurrent transmissions.
     */
    @Deprecated
    public void setNumberConcurrentTransmissions(long nb) {
        // ignore

    }

    /**
     * Ignored.
     *
     * @param bs
     */
    @Deprecated
    public void setConcurrentBufferSize(int bs) {
        // ignore
    }

    /**
     * Return true if the request has inputs associated with it.
     *
     * @return True if there are inputs
     */
    public boolean haveInputs() {
        // Returns false both when no input was ever added (null list) and when the list is empty.
        if (ListUtil.isEmpty(_ins)) {
            return false;
        }
        return true;
    }

    /**
     * Execute the service request.
     *
     * @return The XML content
     * @throws Throwable
     */
    public XmlDoc.Element execute() throws Throwable {
        return execute(null, null);
    }

    /**
     * Execute the service request.
     *
     *
     * @param inputs
     *            The (optional) additional inputs
     * @return The XML content received
     * @throws Throwable
     */
    public XmlDoc.Element execute(List<ServerClient.Input> inputs) throws Throwable {
        return execute(inputs, null);
    }

    /**
     * Execute the service request.
     * <p>
     * If the request runs in the background, the inputs are sent to the server
     * first and the service is then executed with the resulting input tickets.
     *
     * @param inputs
     *            Additional inputs for this service request (combined with the
     *            inputs already added)
     * @param out
     *            The optional output.
     * @return The XML content received
     * @throws Throwable
     */
    public XmlDoc.Element execute(List<ServerClient.Input> inputs, ServerClient.Output out)
            throws Throwable {

        // Background requests go through the pre-send path, which closes the connection
        // afterwards. The direct path leaves it open for close() or abort().
        List<ServerClient.Input> ins = ListUtil.add(inputs, _ins);
        if (background()) {
            return executePreSendInputs(ins, out);
        }

        return _cxn.executeMultiInput(_proute, _service, _args, ins, out, _ops);
    }

    /**
     * Each input is written by its own server.io.write call, which returns a ticket. The service
     * is then executed with those tickets. With no inputs, tickets stays null and no input-ticket
     * elements are written.
     */
    private XmlDoc.Element executePreSendInputs(List<ServerClient.Input> inputs,
            ServerClient.Output out) throws Throwable {

        List<Long> tickets = null;
        if (!ListUtil.isEmpty(inputs)) {
            try {

                tickets = new ArrayList<Long>(inputs.size());
                /*
                 * send inputs first
                 */
                for (ServerClient.Input in : inputs) {
                    XmlStringWriter w = new XmlStringWriter();
                    if (in.type() != null) {
                        w.add("type", in.type());
                    }
                    if (in.typeExt() != null) {
                        w.add("ext", in.typeExt());
                    }
                    if (in.store() != null) {
                        w.add("store", in.store());
                    }
                    w.add("complete", true);

                    XmlDoc.Element re = _cxn.execute(_proute, "server.io.write", w.document(), in,
                            null);
                    // Each input is closed right after its write, and the finally block closes all
                    // of them again. On success every input is closed twice, so Input.close must
                    // tolerate repeated calls.
                    in.close();

                    long ticket = re.longValue("ticket");
                    // Tickets are collected in input order, so the input-ticket elements follow
                    // the same order.
                    tickets.add(Long.valueOf(ticket));
                }
            } finally {
                for (ServerClient.Input in : inputs) {
                    in.close();
                }
            }
        }
        return executeWithInputs(out, tickets);
    }

    private XmlDoc.Element executeWithInputs(ServerClient.Output out, List<Long> tickets)
            throws Throwable {

        /*
         * service request
         */
        if (_cxn == null) {/* already executed */
            // _cxn is null after close(), abort() or an earlier run of this path, so a request
            // executes here at most once.
            throw new Exception("Request has already been executed");
        }
        try {
            XmlStringWriter w = new XmlStringWriter();
            createServiceArguments(w, out, tickets);

            if (background()) {
                out = null; // If the request is run in background no output
            }
            // will be received.
            XmlDoc.Element re = _cxn.execute(_proute, "service.execute", w.document(), null, out);
            // A background call returns the whole reply. A foreground call returns only its
            // reply/response element.
            if (background()) {
                return re;
            } else {
                return re.element("reply/response");
            }
        } finally {
            // Runs on success and on failure, so the connection is always released and the request
            // cannot run again.
            _cxn.close(false);
            _cxn = null;
        }
    }

    /**
     * Writes the service element first, then one input-ticket per ticket, then the background
     * settings. For example, an output with max() 2 and tickets 7 and 9 give outputs="2", then
     * input-ticket 7, then input-ticket 9.
     */
    protected void createServiceArguments(XmlWriter w, ServerClient.Output out, List<Long> tickets)
            throws Throwable {

        String nbOut = out == null ? "0" : String.valueOf(out.max());
        w.push("service", new String[] { "name", _service, "outputs", nbOut });
        if (_args != null) {
            w.appValue(_args);
        }
        w.pop();
        if (!ListUtil.isEmpty(tickets)) {
            for (long ticket : tickets) {
                w.add("input-ticket", ticket);
            }
        }
        if (background()) {
            // _ops cannot be null here, because background() returns true only when _ops is set.
            w.add("background",
                    new String[] { "retain", String.valueOf(_ops.retainHours()), "key",
                            _ops.key() }, true);
            if (_ops.description() != null) {
                w.add("description", _ops.description());
            }
            w.add("reply", "last");
        }
    }

}
