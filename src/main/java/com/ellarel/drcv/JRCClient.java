/*
 * Drives a rule check server from Java. startServerAndConnect launches the server process through
 * ServerHandle, then connects over TCP on the loopback address or, failing that, over named pipes
 * through SyncFifo, and checks the connection by sending the client's token. Each service call
 * builds one typed Request protobuf, sends it with sendAndReceive as a length-prefixed frame and
 * reads back one Response. An error field in the reply becomes a null, false or plain return,
 * mostly with its code printed, rather than an exception. The socket, the two data streams, the
 * port, the connect ID and the session UUID are instance state shared by all calls, so a
 * connection must succeed before any request is sent.
 */
package com.ellarel.drcv;

import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import ui.sdx.rulecheck.pb.RuleService.*;

/**
 * One instance holds one connection at a time. sendAndReceive locks on the instance, so threads
 * sharing a client take turns one request/response pair at a time.
 */
public class JRCClient implements ServiceIface {
    /**
     * This starts a Rule Check Server and gets a connection ID
     */
    public String startServerAndConnect() throws Exception {
        m_serverHandle = new ServerHandle();
        m_serverHandle.setVerbose(doOutput());
        int port = -1;

        // A fixed port, or sockets switched off, gives one attempt. A dynamic port (m_port 0) with
        // sockets gives PORT_RETRIES (4) attempts, and each attempt picks a new free port through
        // getPort, because a port seen as free can be taken before the server binds it.
        int retryCnt = (m_port==0 && useSockets()) ? PORT_RETRIES : 1;
        // This is the number of time we attempt the whole start up cycle
        for(int i = 0; i < retryCnt; ++i) {
            if(doOutput()) System.out.printf("JAVA CLIENT_STUB: startServerAndConnect attempt %d%n", i+1);
            port = getPort();
            // getPort returns 0 only when it could not find a free port. That attempt still
            // counts, so four such failures leave only the pipe fallback.
            if(port == 0) continue;

            if(doOutput()) System.out.printf("JAVA CLIENT_STUB: creating server with port: %d%n", port);
            // Destroys any server launched by an earlier attempt before starting another, so this
            // handle owns at most one child process.
            m_serverHandle.stop();
            try {
                // The client's token is passed as the server's connect ID. The same value is later
                // sent by verifyToken and names the pipe in connectFifos.
                m_serverHandle.start(getToken(), port);
            } catch(Exception ex) {
                if(doOutput()) System.out.printf("JAVA CLIENT_STUB: exception while starting server: %s%n", ex);
                m_serverHandle.stop();
                // A launch failure ends the whole cycle at once, with no retry and no pipe
                // fallback.
                throw ex;
            }
            // trySockets can block for about ten seconds (see RETRY_PERIOD) before it gives up. On
            // success m_connectID holds the port as text.
            if(useSockets() && trySockets(port)) return m_connectID;
        }
        // Reached once the socket attempts are used up, or after the single start when sockets are
        // off. The pipe name is MAIN_FIFO_PREFIX plus the token.
        if(connectFifos()) return m_connectID;
        // No transport worked, so the server is destroyed. m_connectID is returned unchanged,
        // which is null unless an earlier connection set it.
        m_serverHandle.stop();
        return m_connectID;
    }

    /**
     * Sends STOP_SERVER with this client's token. A failed send or read counts as success, because
     * an unreachable server is treated as not running. Only a reply carrying a status returns
     * true.
     */
    @Override
    /**
     * This request causes the server to exit.
     */
    public boolean stopServer() {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: Starting stopServer request...");
        ExchangeToken.Builder eb = ExchangeToken.newBuilder().setToken(getToken());
        Request msg = Request.newBuilder()
                .setType(Request.RequestType.STOP_SERVER)
                .setExchangeToken(eb)
                .build();

        Response resp;
        try {
            resp = sendAndReceive(msg);
        } catch(Exception ex) {
            if(doOutput()) System.err.printf("JAVA CLIENT STUB: Caught exception during stop server: %s%n", ex);
            return true; /* success! The server isn't running! */
        } finally {
            // Runs on both the catch path and the normal path, so the child process is destroyed
            // even when the request itself failed. The handle is dropped, and a later
            // startServerAndConnect builds a new one.
            if(m_serverHandle != null) { m_serverHandle.stop(); m_serverHandle = null; }
        }
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: stopServer returned error code: %d%n", resp.getError().getCode());
        } else if(resp.hasStatus()) {
            return true;
        } else {
            System.out.println("JAVA CLIENT STUB: stopServer did not receive status.");
        }
        return false;
    }

    /**
     * An empty uuid sends the request with no session UUID set. A null uuid throws
     * NullPointerException at isEmpty. An error reply or a reply without a session gives null.
     */
    @Override
    public Session getSession(String uuid) throws Exception {
        GetSession.Builder getSession = GetSession.newBuilder();
        if(!uuid.isEmpty()) getSession.setSessionUuid(uuid);
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.GET_SESSION)
            .setGetSession(getSession)
            .build();
        Response resp = sendAndReceive(msg);
        if (resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: getSession returned error code: %d%n", resp.getError().getCode());
        } else if(resp.hasSession()) {
            return resp.getSession();
        } else {
            System.out.println("JAVA CLIENT STUB: getSession did not receive a session.");
        }
        return null;
    }

    /**
     * The UUID is copied only when present and non-empty, so a session without one sends an empty
     * GetSessionResult. Gives null on any error or on a reply without a result.
     */
    @Override
    public SessionResult getSessionResult(Session sess) throws Exception {
        GetSessionResult.Builder getSessionResult = GetSessionResult.newBuilder();
        if(sess.hasUuid() && !sess.getUuid().isEmpty()) getSessionResult.setSessionUuid(sess.getUuid());
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.GET_SESSION_RESULT)
            .setGetSessionResult(getSessionResult)
            .build();

        Response resp = sendAndReceive(msg);

        if(resp.hasError()) {
            if(resp.getError().getCode() != 404 || doOutput()) { // a missing result (404) is only reported when verbose
                System.out.printf("JAVA CLIENT STUB: getSessionResult returned error code: %d%n",
                    resp.getError().getCode());
            }
        } else if(resp.hasSessionResult()) {
            return resp.getSessionResult();
        } else {
            System.out.println("JAVA CLIENT STUB: getSessionResult did not receive a session result.");
        }
        return null;
    }

    /**
     * mergeFrom copies every field of ss into a new builder, and the request goes out with ss's
     * content unchanged. Gives the server's Session, or null on an error or a reply without a
     * session.
     */
    @Override
    /**
     * This request causes the server to start a session.
     */
    public Session startSession(StartSession ss) throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: JRRCClient startSession");
        StartSession.Builder ss_builder = StartSession.newBuilder().mergeFrom(ss);

        Request msg = Request.newBuilder()
            .setType(Request.RequestType.START_SESSION)
            .setStartSession(ss_builder)
            .build();
        Response resp = sendAndReceive(msg);
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: startSession returned error code: %d%n", resp.getError().getCode());
        } else if(resp.hasSession()) {
            return resp.getSession();
        } else {
            System.out.println("JAVA CLIENT STUB: startSession did not receive a session.");
        }
        return null;
    }

    /**
     * A server error or a missing status is only printed, never thrown or returned, so the caller
     * cannot tell failure from success.
     */
    @Override
    /**
     * This request causes the server to stop the given session.
     */
    public void stopSession(Session sess) throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: JRRCClient stopSession");
        StopSession.Builder ss = StopSession.newBuilder().setSession(sess);
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.STOP_SESSION)
            .setStopSession(ss)
            .build();
        Response resp = sendAndReceive(msg);
        if (resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: stopSession returned error code: %d%n", resp.getError().getCode());
        } else if(resp.hasStatus()) {
            return;
        } else {
            System.out.println("JAVA CLIENT STUB: stopSession did not receive a status.");
        }
    }

    /**
     * Sets session uuid for use in create violation and create affirmation messages.
     */
    public void setSessionUUID(String session) {
        // An empty string is ignored and the previous UUID is kept. A null one throws
        // NullPointerException. The stored value is stamped onto later createViolation and
        // createAffirmation requests.
        if(!session.isEmpty()) {
            m_session = session;
            if(doOutput()) System.out.println("JAVA CLIENT STUB: set session UUID to" + session);
        }
    }

    @Override
    public Violation createViolation(CreateViolation cv) throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: Starting createViolation request...");
        CreateViolation.Builder cv_builder = CreateViolation.newBuilder().mergeFrom(cv);
        // A stored session UUID replaces whatever UUID cv carried. With none stored, cv's own
        // value is sent.
        if(m_session != null && !m_session.isEmpty()) cv_builder.setSessionUuid(m_session);
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.CREATE_VIOLATION)
            .setCreateViolation(cv_builder)
            .build();
        Response resp = sendAndReceive(msg);
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: createViolation returned error code: %d%n", resp.getError().getCode());
        } else if(resp.hasViolation()) {
            return resp.getViolation();
        } else {
            System.out.println("JAVA CLIENT STUB: creationViolation did not receive a violation.");
        }
        return null;
    }

    @Override
    public Affirmation createAffirmation(CreateAffirmation ca) throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: Starting createAffirmation request...");
        CreateAffirmation.Builder ca_builder = CreateAffirmation.newBuilder().mergeFrom(ca);
        // Same rule as in createViolation: the stored UUID wins over the one in ca.
        if(m_session != null && !m_session.isEmpty()) ca_builder.setSessionUuid(m_session);
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.CREATE_AFFIRMATION)
            .setCreateAffirmation(ca_builder)
            .build();
        Response resp = sendAndReceive(msg);
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: createAffirmation returned error code: %d%n",
                resp.getError().getCode());
        } else if(resp.hasAffirmation()) {
            return resp.getAffirmation();
        } else {
            System.out.println("JAVA CLIENT STUB: creationAffirmation did not receive an affirmation.");
        }
        return null;
    }

    /**
     * Sends an empty GetVersion. Gives null on an error or when the reply has no version.
     */
    @Override
    public Version getVersion() throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: Starting getVersion request...");
        GetVersion.Builder gv_builder = GetVersion.newBuilder();
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.GET_VERSION)
            .setGetVersion(gv_builder)
            .build();
        Response resp = sendAndReceive(msg);
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: getVersion returned error code: %d%n", resp.getError().getCode());
        } else if(resp.hasVersion()) {
            return resp.getVersion();
        } else {
            System.out.println("JAVA CLIENT STUB: getVersion did not receive a version.");
        }
        return null;
    }

    /**
     * Success is any reply without an error field. Unlike exchangeToken, no status is required.
     */
    @Override
    public boolean upsertRuleSpec(RuleSpec rs) throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: Starting upsertRuleSpec request...");
        UpsertRuleSpec.Builder urs_builder = UpsertRuleSpec.newBuilder();
        urs_builder.setRuleSpec(rs);
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.UPSERT_RULESPEC)
            .setUpsertRulespec(urs_builder)
            .build();
        Response resp = sendAndReceive(msg);
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: upsertRuleSpec returned error code: %d%n", resp.getError().getCode());
        } else {
            return true;
        }
        return false;
    }

    /**
     * ldf goes out as given under the LOAD_RULESPEC_FILE type. Any reply without an error counts
     * as success.
     */
    @Override
    public boolean loadRuleDataFile(LoadRuleDataFile ldf) throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: Starting loadRuleDataFile...");
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.LOAD_RULESPEC_FILE)
            .setLoadRulespecFile(ldf)
            .build();
        Response resp = sendAndReceive(msg);
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: loadRuleDataFile returned error code: %d%n", resp.getError().getCode());
        } else {
            return true;
        }
        return false;
    }

    /**
     * Any reply without an error field counts as success.
     */
    @Override
    public boolean resetSession(Session sess) throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: Starting resetSession...");
        ResetSession.Builder rs_builder = ResetSession.newBuilder().setSession(sess);
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.RESET_SESSION)
            .setResetSession(rs_builder)
            .build();
        Response resp = sendAndReceive(msg);
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: resetSession returned error code: %d%n", resp.getError().getCode());
        } else {
            return true;
        }
        return false;
    }

    /**
     * A server error is printed but neither thrown nor returned, so the caller sees the same
     * outcome as a success.
     */
    @Override
    public void writeReport(Session sess) throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: Starting writeReport...");
        WriteReport.Builder wr_builder = WriteReport.newBuilder().setSession(sess);
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.WRITE_REPORT)
            .setWriteReport(wr_builder)
            .build();
        Response resp = sendAndReceive(msg);
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: writeReport returned error code: %d%n", resp.getError().getCode());
        } else {
            return;
        }
    }

    /**
     * The request carries getToken() whatever tok holds, which is why verifyToken can pass null.
     * Only a reply with a status counts as a completed handshake.
     */
    @Override
    public boolean exchangeToken(ExchangeToken tok) throws Exception {
        if(doOutput()) System.out.println("JAVA CLIENT STUB: Starting exchangeToken request...");
        ExchangeToken.Builder tb = ExchangeToken.newBuilder().setToken(getToken());
        Request msg = Request.newBuilder()
            .setType(Request.RequestType.EXCHANGE_TOKEN)
            .setExchangeToken(tb)
            .build();
        Response resp = sendAndReceive(msg);
        if(resp.hasError()) {
            System.out.printf("JAVA CLIENT STUB: exchangeToken returned error code: %d%n", resp.getError().getCode());
        } else if(resp.hasStatus()) {
            return true;
        } else {
            System.out.println("JAVA CLIENT STUB: exchangeToken did not receive status.");
        }
        return false;
    }

    /*
     *  Debugging
     */
    public static String value_ELLAREL_JRC_DEBUG = System.getenv("ELLAREL_JRC_DEBUG");
    /**
     * Debug output is on whenever ELLAREL_JRC_DEBUG exists in the environment, even with an empty
     * value. The variable is read once, when the class is initialized.
     */
    public static boolean isDebug() {
        return value_ELLAREL_JRC_DEBUG != null;
    }

    /*
     *  Constructors and destructors
     */
    public JRCClient() {
        // Port 0 means no fixed port. getPort then picks a free one, and startServerAndConnect
        // retries with new ports.
        this(0);
    }
    public JRCClient(int port) {
        m_port = port;
        if(isDebug()) System.out.printf("JAVA CLIENT STUB: isDebug, port set to %d%n", port);
    }
    @Override
    protected void finalize() throws Throwable {
        // Closes the streams and socket if the object is collected without an explicit close. This
        // does not touch the server process.
        close();
    }

    /**
     * Sends this client's token over the new connection. false means the other end did not answer
     * with a status, and trySockets then moves on to its next attempt.
     */
    private boolean verifyToken() throws Exception {
        if(exchangeToken(null)) return true;
        if(doOutput()) System.out.println("JAVA CLIENT_STUB: hand shake failure.");
        return false;
    }

    /**
     * The pipe name comes from the same token the server was started with, so it only meets a
     * server launched for this client.
     */
    private boolean connectFifos() { /* Attempt pipes */
        String fifoName = SyncFifo.MAIN_FIFO_PREFIX + getToken();
        return connectFifos(fifoName);
    }

    /**
     * On failure both streams are set to null, so a half-finished pipe setup never leaves one
     * stream in use. m_connectID changes only on success.
     */
    private boolean connectFifos(String connectID) { /* Attempt pipes */
        try {
            if(doOutput()) System.out.printf("JAVA CLIENT STUB: Attempted to connect to server via pipes using id: %s%n",
                    connectID);
            SyncFifo sync_fifo = new SyncFifo(connectID, doOutput());
            m_in = sync_fifo.getInputStream();
            m_out = sync_fifo.getOutputStream();
            m_connectID = connectID;
        } catch (Exception ex) {
            m_in = null; m_out = null;
            if(doOutput()) System.out.printf("JAVA CLIENT STUB: Exception trying to connect to server via pipes: %s%n", ex);
            return false;
        }
        return true;
    }

    /**
     * Opens a TCP connection and wraps it in data streams for the length-prefixed framing. An
     * IOException is printed only when verbose, and the method returns false.
     */
    private boolean connectSockets(InetAddress ia, int port) {
        try {
            m_socket= new Socket(ia, port);
            m_in = new DataInputStream(m_socket.getInputStream());
            m_out = new DataOutputStream(m_socket.getOutputStream());
        } catch(IOException ex) {
            if (doOutput()) {
                System.out.printf("JAVA CLIENT STUB: Exception trying to connect to server via tcp/ip: %s%n", ex);
            }
            return false;
        }
        return true;
    }

    /**
     * Tries the IPv4 loopback first and the IPv6 loopback second, so a server listening on only
     * one of them is still reached.
     */
    public boolean connectSockets(int port) {
        if(connectSockets(Inet4Address.getLoopbackAddress(), port)) return true;
        if(connectSockets(Inet6Address.getLoopbackAddress(), port)) return true;
        return false;
    }

    /**
     * Each of the CONNECT_RETRIES (6) attempts sleeps first, starting at RETRY_PERIOD and
     * doubling: 160, 320, 640, 1280, 2560 and 5120 ms, about 10 s in all, which gives the new
     * server time to start listening. An attempt succeeds only when the socket opens and the
     * handshake passes. May throw InterruptedException from the sleep, or an IOException from the
     * handshake.
     */
    public boolean trySockets(int port) throws Exception {
        long sleepTime = RETRY_PERIOD;
        for(int i = 0; i < CONNECT_RETRIES; ++i) {
            Thread.sleep(sleepTime);
            // The shift doubles the wait before the next attempt runs.
            sleepTime <<= 1;
            if(doOutput()) System.out.printf("JAVA CLIENT_STUB: client connect to running server socket attempt %d%n", i+1);
            if(!connectSockets(port)) {
                if(doOutput())
                    System.out.printf("JAVA CLIENT_STUB: failed to connect to socket port %d%n", port);
                continue;
            }
            if(doOutput()) System.out.println("JAVA CLIENT_STUB: connected to rule service socket");
            /* Hand shake */
            if(verifyToken()) {
                System.out.printf("Running Rule Check Server, on port %d%n", port);
                m_port = port;
                m_connectID = Integer.toString(m_port);
                return true;
            }
        }
        return false;
    }

    /**
     * Connects to an already running server without starting one; startServerAndConnect() is preferred.
     */
    public boolean connect() {
        // With m_port 0, getPort picks a new free port here, hence the warning. With sockets on,
        // this tries TCP without any handshake, then falls back to the pipe named after the token.
        if(m_port == 0) {
            System.out.printf("WARNING: Java client stub trying to connect() to dynamic port, not in startServerAndConnect().");
        }
        int port = getPort();
        if(useSockets() && connectSockets(port)) return true;
        return connectFifos();
    }

    /**
     * Closes the output stream, then the input stream, then the socket. The first IOException
     * skips the rest and returns false. The fields keep their references afterwards.
     */
    public boolean close() {
        try {
            if(m_out != null) m_out.close();
            if(m_in != null) m_in.close();
            if(m_socket != null) m_socket.close();
        } catch(IOException ex) {
            if (doOutput()) {
                System.out.printf("JAVA CLIENT STUB: Exception trying to close connection: %s%n", ex);
            }
            return false;
        }
        return true;
    }

    /* Real work */
    private void doWrite(MessageLite msg) throws IOException {
        if(doOutput()) System.out.printf("JAVA CLIENT STUB: client write on thread %d, size of %d%n", Thread.currentThread().getId(), msg.getSerializedSize());
        try {
            // Frame layout: a 4-byte big-endian length from writeInt, then the serialized message,
            // so a 12-byte message goes out as 16 bytes. m_out is null until a connection
            // succeeds, which gives a NullPointerException. A write failure closes the connection
            // before the exception is rethrown.
            m_out.writeInt(msg.getSerializedSize());
            msg.writeTo(m_out);
        } catch(IOException e) {
            System.out.printf("JAVA CLIENT STUB: Exception trying to write message: %s%n", e);
            close();
            throw(e);
        }
    }

    /**
     * Mirrors doWrite: reads the 4-byte big-endian length, then readFully blocks until exactly
     * that many bytes arrive, so a size of 12 consumes 16 bytes in all. An early end of stream
     * raises EOFException and a malformed body InvalidProtocolBufferException. Both are
     * IOExceptions, and they close the connection before being rethrown.
     */
    private Response doRead() throws IOException {
        if(doOutput()) System.out.printf("JAVA CLIENT STUB: client read on thread %d%n", Thread.currentThread().getId());
        try {
            int size = m_in.readInt();
            if(doOutput()) System.out.printf("JAVA CLIENT STUB: Read header for response, size: %d%n", size);
            if(doOutput()) System.out.println("JAVA CLIENT STUB: About to read from stream.");
            byte[] buffer = new byte[size];
            m_in.readFully(buffer);
            if(doOutput()) System.out.println("JAVA CLIENT STUB: Read from stream.");
            Response ret = Response.parseFrom(buffer);
            if(doOutput()) System.out.println("JAVA CLIENT STUB: Parsed response.");
            return ret;
        } catch(IOException e) {
            System.out.printf("JAVA CLIENT STUB: Exception trying to read message: %s%n", e);
            close();
            throw(e);
        }
    }

    /**
     * Holding the instance lock across the write and the read keeps each reply paired with its own
     * request. Without it, two threads could interleave frames or read each other's replies.
     */
    private Response sendAndReceive(MessageLite msg) throws IOException {
        synchronized(this) {
            doWrite(msg);
            return doRead();
        }
    }
    /*  Number of attempts at the whole start-up cycle, and at connecting
        to a started server.
    */
    static int PORT_RETRIES = 4;
    /**
     * Together with PORT_RETRIES, a dynamic-port start can make up to 4 × 6 = 24 connect attempts
     * before it falls back to pipes.
     */
    static int CONNECT_RETRIES = 6;
    static int RETRY_PERIOD = 160; /* initial wait in ms before a connect attempt, doubled after each attempt */

    /* Token generation */
    public static String generateUuid() {
        // Returns a random UUID string, which is the default token of each new client.
        return UUID.randomUUID().toString();
    }

    /**
     * Port is used to specify what port to run the Rule Check Server
     */
    private int m_port = 0;
    /**
     * A fixed port is returned as is. Otherwise a ServerSocket bound to port 0 gets a free
     * ephemeral port from the OS, which is read and then released, so the port is only known to be
     * free at that moment. A return of 0 signals failure.
     */
    public int getPort() {
        if(m_port != 0)
            return m_port;
        int port = 0;
        try(ServerSocket serverSocket = new ServerSocket(0)) {
            port = serverSocket.getLocalPort();
            serverSocket.close();
        } catch(IOException e) {
            System.err.printf("ERROR: Java DRC client failed to find a port: %s%n", e);
            return 0;
        }
        return port;
    }
    /**
     * Set before startServerAndConnect to fix the port. A non-zero value also limits start-up to a
     * single attempt.
     */
    public void setPort(int port) {
        m_port = port;
    }

    /* Token is used as part of the handshake with the server */
    private String m_token = generateUuid();

    /**
     * Defaults to a random UUID for each client. setToken must run before startServerAndConnect,
     * because the value is passed to the server, sent in the handshake and used in the pipe name.
     */
    public String getToken() {
        return m_token;
    }
    public void setToken(String token) {
        m_token = token;
    }
    String getConnectionID() {
        return m_connectID;
    }

    private String m_connectID; /* port number or fifo name, computed, not specified by user */

    private boolean m_noSockets = false;

    /**
     * Sockets are on unless setNoSockets(true) is called. Turning them off also cuts
     * startServerAndConnect to one start followed directly by the pipe connection.
     */
    public boolean useSockets() {
        return !m_noSockets;
    }
    public boolean getNoSockets() {
        return m_noSockets;
    }
    public void setNoSockets(boolean b) {
        m_noSockets = b;
    }

    /* verbose */
    private boolean m_verbose = false;
    public void setVerbose(boolean b) {
        m_verbose = b;
    }
    boolean isVerbose() {
        return m_verbose;
    }
    /**
     * Output is on if setVerbose(true) was called or the debug variable exists. The same flag is
     * handed to ServerHandle and SyncFifo.
     */
    boolean doOutput() {
        return m_verbose || isDebug();
    }

    /* misc */
    private String m_session;
    /* server specific */
    private long m_serverPid;
    /* comm framework */
    private Socket m_socket;
    private DataInputStream m_in;
    private DataOutputStream m_out;
    /**
     * Owns the server child process. It is null before startServerAndConnect and after stopServer.
     */
    private ServerHandle m_serverHandle;
};
