package com.ellarel.drcv;

import static org.junit.Assert.assertThrows;

import java.util.concurrent.ExecutionException;

import org.junit.Test;

/* Runs without the RDI variables (see pom.xml), so that no xrcserver can be found or started */
public class StartServerTest {
    @Test
    public void reportsServerThatCannotStart() {
        // A server that cannot start surfaces as an ExecutionException.
        assertThrows(ExecutionException.class, () -> new JRCClient().startServerAndConnect());
    }
}
