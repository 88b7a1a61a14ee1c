/*
 * Stand-in for xrcserver, the Rule Check Server of the CAD tool, which can't be had here.
 * Written from the calls of JRCClient and SyncFifo; it keeps all its state in memory.
 * Usage: xrcserver <port> 0 <connectID> [-v]
 * It serves requests on loopback at <port>, one thread per connection, and on named pipes
 * made for each connect request written into the main pipe /tmp/xrcmain<connectID>.
 */
import com.ellarel.drcv.SyncFifo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ui.sdx.rulecheck.pb.RuleService.*;
import ui.sdx.rulecheck.pb.RuleService.Error;

public class XrcServer {
    static final String VERSION = "xrcserver stand-in 1.0";

    public static void main(String[] args) throws Exception {
        XrcServer server = new XrcServer(args[2], args.length > 3 && args[3].equals("-v"));
        server.run(Integer.parseInt(args[0]));
    }

    XrcServer(String connectID, boolean verbose) {
        m_connectID = connectID;
        m_verbose = verbose;
    }

    void run(int port) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> m_fifos.forEach(f -> new File(f).delete())));
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        m_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        if(m_verbose) System.out.printf("XRCSERVER STUB: listening on port %d%n", port);
        String mainFifo = SyncFifo.MAIN_FIFO_PREFIX + m_connectID;
        if(mkfifo(mainFifo)) new Thread(() -> serveMainFifo(mainFifo)).start();
        while(!m_serverSocket.isClosed()) {
            try {
                Socket socket = m_serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            } catch(IOException ex) {
                if(m_verbose) System.out.printf("XRCSERVER STUB: stopped listening: %s%n", ex);
            }
        }
    }

    private boolean mkfifo(String name) {
        try {
            if(new ProcessBuilder("mkfifo", name).inheritIO().start().waitFor() != 0) return false;
        } catch(Exception ex) {
            if(m_verbose) System.out.printf("XRCSERVER STUB: can't make fifo %s: %s%n", name, ex);
            return false;
        }
        m_fifos.add(name);
        return true;
    }

    /* Each START_SESSION request in the main fifo names the token of a new pair of pipes */
    private void serveMainFifo(String mainFifo) {
        while(true) {
            try(DataInputStream in = new DataInputStream(new FileInputStream(mainFifo))) {
                while(true) {
                    String token = read(in).getStartSession().getUuid();
                    if(m_verbose) System.out.printf("XRCSERVER STUB: connect request on fifo, token %s%n", token);
                    new Thread(() -> servePipes(SyncFifo.FIFO_PREFIX + token + "_")).start();
                }
            } catch(IOException ex) {
                if(m_verbose) System.out.printf("XRCSERVER STUB: main fifo closed: %s%n", ex);
            }
        }
    }

    /* The client reads <base>1 and writes <base>0, opening them in that order */
    private void servePipes(String base) {
        if(!mkfifo(base + "0") || !mkfifo(base + "1")) return;
        try(DataOutputStream out = new DataOutputStream(new FileOutputStream(base + "1"));
            DataInputStream in = new DataInputStream(new FileInputStream(base + "0"))) {
            serve(in, out);
        } catch(IOException ex) {
            if(m_verbose) System.out.printf("XRCSERVER STUB: can't open pipes %s: %s%n", base, ex);
        } finally {
            for(String name : new String[] {base + "0", base + "1"}) {
                new File(name).delete();
                m_fifos.remove(name);
            }
        }
    }

    private void serve(Socket socket) {
        try(socket) {
            serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
        } catch(IOException ex) {
            if(m_verbose) System.out.printf("XRCSERVER STUB: socket error: %s%n", ex);
        }
    }

    /* Requests and responses are framed as JRCClient frames them: a 4-byte length, then the message */
    private void serve(DataInputStream in, DataOutputStream out) {
        try {
            while(true) {
                Request req = read(in);
                Response resp = handle(req);
                out.writeInt(resp.getSerializedSize());
                resp.writeTo(out);
                out.flush();
                if(req.getType() == Request.RequestType.STOP_SERVER && resp.hasStatus()) System.exit(0);
            }
        } catch(IOException ex) {
            if(m_verbose) System.out.printf("XRCSERVER STUB: connection closed: %s%n", ex);
        }
    }

    private static Request read(DataInputStream in) throws IOException {
        byte[] buffer = new byte[in.readInt()];
        in.readFully(buffer);
        return Request.parseFrom(buffer);
    }

    private static Response error(int code) {
        return Response.newBuilder().setError(Error.newBuilder().setCode(code)).build();
    }

    private static Response status() {
        return Response.newBuilder().setStatus(Status.getDefaultInstance()).build();
    }

    synchronized Response handle(Request req) {
        if(m_verbose) System.out.printf("XRCSERVER STUB: request %s%n", req.getType());
        try {
            switch(req.getType()) {
            case EXCHANGE_TOKEN:
                return req.getExchangeToken().getToken().equals(m_connectID) ? status() : error(401);
            case STOP_SERVER:
                if(!req.getExchangeToken().getToken().equals(m_connectID)) return error(401);
                m_serverSocket.close(); /* no new connection once the answer is sent */
                return status();
            case GET_VERSION:
                return Response.newBuilder().setVersion(Version.newBuilder().setVersion(VERSION)).build();
            case START_SESSION: {
                StartSession ss = req.getStartSession();
                Session sess = Session.newBuilder()
                    .setUuid(ss.getUuid().isEmpty() ? UUID.randomUUID().toString() : ss.getUuid())
                    .setName(ss.getName())
                    .build();
                m_sessions.remove(sess.getUuid()); /* the latest started is last */
                m_sessions.put(sess.getUuid(), sess);
                m_results.put(sess.getUuid(), SessionResult.newBuilder());
                return Response.newBuilder().setSession(sess).build();
            }
            case GET_SESSION: {
                String uuid = req.getGetSession().getSessionUuid();
                Session sess = uuid.isEmpty()
                    ? m_sessions.values().stream().reduce((a, b) -> b).orElse(null)
                    : m_sessions.get(uuid);
                return sess == null ? error(404) : Response.newBuilder().setSession(sess).build();
            }
            case STOP_SESSION: {
                String uuid = req.getStopSession().getSession().getUuid();
                if(m_sessions.remove(uuid) == null) return error(404);
                m_results.remove(uuid);
                return status();
            }
            case RESET_SESSION: {
                SessionResult.Builder result = m_results.get(req.getResetSession().getSession().getUuid());
                if(result == null) return error(404);
                result.clear();
                return status();
            }
            case UPSERT_RULESPEC:
                return upsert(req.getUpsertRulespec().getRuleSpec());
            case LOAD_RULESPEC_FILE:
                for(String line : Files.readAllLines(Paths.get(req.getLoadRulespecFile().getFileName()))) {
                    if(line.isEmpty()) continue;
                    String[] f = line.split("\t", 3);
                    if(f.length < 3) return error(400);
                    Response resp = upsert(RuleSpec.newBuilder().setId(f[0]).setSeverity(f[1]).setDescription(f[2]).build());
                    if(resp.hasError()) return resp;
                }
                return status();
            case CREATE_VIOLATION: {
                CreateViolation cv = req.getCreateViolation();
                SessionResult.Builder result = m_results.get(cv.getSessionUuid());
                RuleSpec rule = m_rules.get(cv.getRuleId());
                if(result == null || rule == null) return error(404);
                Violation v = Violation.newBuilder().setUuid(UUID.randomUUID().toString())
                    .setRuleId(rule.getId()).setSeverity(rule.getSeverity()).setMessage(cv.getMessage()).build();
                result.addViolation(v);
                return Response.newBuilder().setViolation(v).build();
            }
            case CREATE_AFFIRMATION: {
                CreateAffirmation ca = req.getCreateAffirmation();
                SessionResult.Builder result = m_results.get(ca.getSessionUuid());
                if(result == null || !m_rules.containsKey(ca.getRuleId())) return error(404);
                Affirmation a = Affirmation.newBuilder().setUuid(UUID.randomUUID().toString())
                    .setRuleId(ca.getRuleId()).setMessage(ca.getMessage()).build();
                result.addAffirmation(a);
                return Response.newBuilder().setAffirmation(a).build();
            }
            case GET_SESSION_RESULT: {
                SessionResult.Builder result = m_results.get(req.getGetSessionResult().getSessionUuid());
                if(result == null || (result.getViolationCount() == 0 && result.getAffirmationCount() == 0))
                    return error(404);
                return Response.newBuilder().setSessionResult(result).build();
            }
            case WRITE_REPORT: {
                Session sess = m_sessions.get(req.getWriteReport().getSession().getUuid());
                if(sess == null) return error(404);
                String name = sess.getName().isEmpty() ? sess.getUuid() : sess.getName();
                try(PrintWriter pw = new PrintWriter(name + ".rpt")) {
                    pw.printf("session\t%s\t%s%n", sess.getUuid(), sess.getName());
                    for(Violation v : m_results.get(sess.getUuid()).getViolationList())
                        pw.printf("violation\t%s\t%s\t%s%n", v.getRuleId(), v.getSeverity(), v.getMessage());
                    for(Affirmation a : m_results.get(sess.getUuid()).getAffirmationList())
                        pw.printf("affirmation\t%s\t%s%n", a.getRuleId(), a.getMessage());
                }
                return status();
            }
            default:
                return error(400);
            }
        } catch(IOException ex) { /* a file that can't be read or written */
            if(m_verbose) System.out.printf("XRCSERVER STUB: %s%n", ex);
            return error(404);
        }
    }

    private Response upsert(RuleSpec rule) {
        if(rule.getId().isEmpty()) return error(400);
        m_rules.put(rule.getId(), rule);
        return status();
    }

    private final String m_connectID;
    private final boolean m_verbose;
    private ServerSocket m_serverSocket;
    private final Set<String> m_fifos = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> m_sessions = new LinkedHashMap<>();
    private final Map<String, SessionResult.Builder> m_results = new HashMap<>();
    private final Map<String, RuleSpec> m_rules = new HashMap<>();
}
