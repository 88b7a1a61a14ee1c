/*
 * A short caller of the rule check client: starts the server, records a violation and an
 * affirmation in a session, prints the result, writes the report and stops the server.
 */
import com.ellarel.drcv.JRCClient;

import ui.sdx.rulecheck.pb.RuleService.*;

public class RuleCheckExample {
    public static void main(String[] args) throws Exception {
        JRCClient client = new JRCClient();
        client.startServerAndConnect();
        System.out.printf("Server version: %s%n", client.getVersion().getVersion());

        Session session = client.startSession(StartSession.newBuilder().setName("example").build());
        // The rule is upserted before any record because a violation or affirmation for an unknown
        // rule comes back as null.
        client.upsertRuleSpec(RuleSpec.newBuilder()
            .setId("WIDTH-1").setSeverity("ERROR").setDescription("Wire width at least 0.1").build());
        // The create requests below carry no session, so they go to the session set here.
        client.setSessionUUID(session.getUuid());
        client.createViolation(CreateViolation.newBuilder()
            .setRuleId("WIDTH-1").setMessage("net clk is 0.05 wide").build());
        client.createAffirmation(CreateAffirmation.newBuilder()
            .setRuleId("WIDTH-1").setMessage("net rst is 0.2 wide").build());

        System.out.printf("Session result:%n%s", client.getSessionResult(session));
        client.writeReport(session);
        // The report is named after the session.
        System.out.printf("Report written to %s.rpt%n", session.getName());

        client.stopSession(session);
        client.stopServer();
        client.close();
    }
}
