/*
 * Runs the client end to end against a real server process: one server started before all tests is
 * shared through a single static client, while the connection tests start and stop servers of
 * their own. The helpers build requests and, for records, point the shared client at a session
 * first, because the create requests carry no session UUID of their own. The server's rules and
 * sessions live on between tests, so each test uses its own rule IDs and session names so that one
 * test's severities do not leak into another's.
 */
package com.ellarel.drcv;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ui.sdx.rulecheck.pb.RuleService.*;

/* Runs the client against the xrcserver stand-in in stubs/, found through RDI_BINROOT (see pom.xml) */
public class JRCClientTest {
    /**
     * Shared by every test and helper, so anything set on it, like the session UUID, stays set
     * until the next call changes it.
     */
    private static JRCClient s_client;

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, used for the rule data
     * files.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        s_client = new JRCClient();
        s_client.startServerAndConnect();
    }

    @AfterClass
    public static void stopServer() {
        s_client.stopServer();
        s_client.close();
    }

    private static Session startSession(String name) throws Exception {
        return s_client.startSession(StartSession.newBuilder().setName(name).build());
    }

    /**
     * Returns whether the server accepted the rule; the ID doubles as the description because only
     * ID and severity are checked.
     */
    private static boolean upsertRule(String id, String severity) throws Exception {
        return s_client.upsertRuleSpec(RuleSpec.newBuilder().setId(id).setSeverity(severity).setDescription(id).build());
    }

    /**
     * Sets the session UUID right before creating, since the request names only the rule and
     * message.
     */
    private static Violation violation(Session sess, String ruleId) throws Exception {
        s_client.setSessionUUID(sess.getUuid());
        return s_client.createViolation(CreateViolation.newBuilder().setRuleId(ruleId).setMessage("too narrow").build());
    }

    private static Affirmation affirmation(Session sess, String ruleId) throws Exception {
        s_client.setSessionUUID(sess.getUuid());
        return s_client.createAffirmation(CreateAffirmation.newBuilder().setRuleId(ruleId).setMessage("wide enough").build());
    }

    @Test
    public void startsServerOnItsPortAndStopsIt() throws Exception {
        JRCClient client = new JRCClient();
        String connectID = client.startServerAndConnect();
        // Over sockets the connect ID handed back is the port number as a string.
        assertEquals(Integer.toString(client.getPort()), connectID);
        // A null argument is accepted here and the exchange succeeds with the client's own token.
        assertTrue(client.exchangeToken(null));
        assertTrue(client.stopServer());
        client.close();
        // A fresh client failing to connect on the old port shows the server really exited.
        assertFalse(new JRCClient().connectSockets(client.getPort()));
    }

    @Test
    public void connectsOverNamedPipes() throws Exception {
        JRCClient client = new JRCClient();
        client.setNoSockets(true);
        // Over named pipes the connect ID is instead the main pipe name built from the client's
        // token.
        assertEquals(SyncFifo.MAIN_FIFO_PREFIX + client.getToken(), client.startServerAndConnect());
        assertEquals("xrcserver stand-in 1.0", client.getVersion().getVersion());
        // A second client joins the same server by reusing the first one's token, with no port
        // given.
        JRCClient second = new JRCClient();
        second.setToken(client.getToken());
        second.setNoSockets(true);
        assertTrue(second.connect());
        assertTrue(second.exchangeToken(null));
        second.close();
        assertTrue(client.stopServer());
        client.close();
    }

    @Test
    public void connectsToRunningServerAndRefusesWrongToken() throws Exception {
        JRCClient second = new JRCClient(s_client.getPort());
        second.setToken(s_client.getToken());
        assertTrue(second.connect());
        assertTrue(second.exchangeToken(null));
        // Changing the token on an open connection makes the next exchange fail rather than throw.
        second.setToken("wrong");
        assertFalse(second.exchangeToken(null));
        second.close();
    }

    @Test
    public void getsServerVersion() throws Exception {
        assertEquals("xrcserver stand-in 1.0", s_client.getVersion().getVersion());
    }

    @Test
    public void startsGetsResetsAndStopsSessions() throws Exception {
        Session first = startSession("first");
        Session second = startSession("second");
        assertEquals(first, s_client.getSession(first.getUuid()));
        assertEquals(second, s_client.getSession(second.getUuid()));
        // An empty UUID yields the most recently started session, here "second".
        assertEquals(second, s_client.getSession(""));
        upsertRule("R6", "WARNING");
        violation(first, "R6");
        assertTrue(s_client.resetSession(first));
        // After a reset the session has no records, and an empty result comes back as null.
        assertNull(s_client.getSessionResult(first));
        s_client.stopSession(first);
        assertNull(s_client.getSession(first.getUuid()));
        // Resetting a stopped session reports false instead of throwing.
        assertFalse(s_client.resetSession(first));
    }

    @Test
    public void upsertedRuleSpecGivesViolationsItsSeverity() throws Exception {
        Session sess = startSession("rules");
        assertTrue(upsertRule("R7", "WARNING"));
        // The severity is copied into each violation when it is created, so the earlier violation
        // keeps WARNING after R7 becomes ERROR.
        assertEquals("WARNING", violation(sess, "R7").getSeverity());
        assertTrue(upsertRule("R7", "ERROR"));
        assertEquals("ERROR", violation(sess, "R7").getSeverity());
        // An empty rule ID is refused.
        assertFalse(upsertRule("", "ERROR"));
    }

    @Test
    public void loadsRuleSpecsFromDataFile() throws Exception {
        File data = m_folder.newFile("rules.tsv");
        // Lines are tab-separated ID, severity, description; the blank middle line is skipped
        // rather than rejected.
        Files.write(data.toPath(), List.of("R8a\tERROR\tfirst rule", "", "R8b\tINFO\tsecond rule"));
        assertTrue(s_client.loadRuleDataFile(LoadRuleDataFile.newBuilder().setFileName(data.getPath()).build()));
        Session sess = startSession("load");
        assertEquals("ERROR", violation(sess, "R8a").getSeverity());
        assertEquals("INFO", violation(sess, "R8b").getSeverity());
        String missing = new File(m_folder.getRoot(), "missing.tsv").getPath();
        assertFalse(s_client.loadRuleDataFile(LoadRuleDataFile.newBuilder().setFileName(missing).build()));
    }

    @Test
    public void recordsViolationsAndAffirmationsInTheSetSession() throws Exception {
        upsertRule("R9", "ERROR");
        Session sess = startSession("records");
        Violation v = violation(sess, "R9");
        Affirmation a = affirmation(sess, "R9");
        assertEquals("R9", v.getRuleId());
        assertEquals("too narrow", v.getMessage());
        assertEquals("wide enough", a.getMessage());
        assertFalse(v.getUuid().isEmpty());
        assertNotEquals(v.getUuid(), a.getUuid());
        // Recording against an unknown rule gives null for both kinds of record.
        assertNull(violation(sess, "unknown"));
        assertNull(affirmation(sess, "unknown"));
    }

    @Test
    public void getsSessionResultOrNullWhenNothingRecorded() throws Exception {
        upsertRule("R11", "ERROR");
        Session sess = startSession("result");
        // A session with nothing recorded yet gives null, not an empty result.
        assertNull(s_client.getSessionResult(sess));
        Violation v = violation(sess, "R11");
        Affirmation a = affirmation(sess, "R11");
        SessionResult result = s_client.getSessionResult(sess);
        assertEquals(List.of(v), result.getViolationList());
        assertEquals(List.of(a), result.getAffirmationList());
    }

    @Test
    public void writesReportOfSession() throws Exception {
        upsertRule("R12", "ERROR");
        Session sess = startSession("report-test");
        violation(sess, "R12");
        affirmation(sess, "R12");
        // The report lands in the working directory, named after the session; the finally block
        // deletes it even when an assertion fails.
        File report = new File("report-test.rpt");
        try {
            s_client.writeReport(sess);
            assertEquals(List.of("session\t" + sess.getUuid() + "\treport-test",
                    "violation\tR12\tERROR\ttoo narrow", "affirmation\tR12\twide enough"),
                Files.readAllLines(report.toPath()));
        } finally {
            report.delete();
        }
    }
}
