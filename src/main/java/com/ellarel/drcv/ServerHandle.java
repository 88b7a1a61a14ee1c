package com.ellarel.drcv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Launches the server executable as a child process and holds at most one process handle.
 */
public class ServerHandle {
    public static final String EXEC_NAME = "xrcserver";

    public static boolean isWindows() {
        return System.getProperty("os.name").contains("Windows");
    }

    /**
     * Always returns 0; launch failures arrive as ExecutionException.
     */
    public int start(String connectID, int port) throws ExecutionException {
        String bin_path = System.getenv().getOrDefault("RDI_BINROOT", "");
        String app_path = System.getenv().getOrDefault("RDI_APPROOT", "");
        String platform = System.getenv().getOrDefault("RDI_PLATFORM", "");
        String optExt = System.getenv().getOrDefault("RDI_OPT_EXT", "");
        String exe_ext = isWindows() ? ".exe" : "";
        String pathSep = isWindows() ? ";" : ":";
        String cmd_path = "";

        // The install tree is searched only when platform, extension and at least one root are
        // set; otherwise the bare executable name is used.
        if(!platform.isEmpty() && !optExt.isEmpty() && !(bin_path.isEmpty() && app_path.isEmpty()) ) {
            // Check path in RDI_BINROOT
            for(String temp : bin_path.split(pathSep)) {
                // Each root is tried in order; root /r, platform P and extension E give
                // /r/unwrapped/PE/xrcserver.
                temp = temp + "/unwrapped/" + platform + optExt + "/" + EXEC_NAME + exe_ext;
                File exe = new File(temp);
                if(exe.exists() && !exe.isDirectory()) {
                    cmd_path = temp;
                    break;
                }
            }
            // Check path in RDI_APPROOT
            if(cmd_path.isEmpty()) {
                for(String temp : app_path.split(pathSep)) {
                    temp = temp + "/bin/unwrapped/" + platform + optExt + "/" + EXEC_NAME + exe_ext;
                    File exe = new File(temp);
                    if(exe.exists() && !exe.isDirectory()) {
                        cmd_path = temp;
                        break;
                    }
                }
            }
        }
        if(cmd_path.isEmpty()) {
            // A bare name is resolved by the operating system through PATH.
            cmd_path = EXEC_NAME + exe_ext;
        }
        if(isVerbose())
            System.out.printf("ServerHandle: Constructed path to server: %s%n", cmd_path);
        // Argument order is fixed: executable, port, "0", connection ID; -v is appended when
        // verbose.
        List<String> command = new ArrayList<String>(Arrays.asList(
            cmd_path, Integer.toString(port), "0", connectID));
        if(isVerbose()) {
            System.out.printf("ServerHandle: Getting ready to start server%n\tuuid: %s%n\tport: %d%n", connectID, port);
            command.add("-v");
        }
        try {
            execute(null, null, command);
        } catch(Exception ex) {
            System.err.printf("ServerHandle: exception while starting server: %s%n", ex);
            throw ex;
        }
        return 0;
    }

    public void stop() {
        if (m_process != null) {
            // destroy() does not wait for the process to exit; calling stop with no process does
            // nothing.
            m_process.destroy();
            m_process = null;
        }
    }

    /**
     * Starts an application, such as xrcserver, as a child process without waiting for it.
     *
     * @param dir the working directory set at execution of the command, or null
     *            for using the current working directory
     * @param envp you can set a custom set of environment variables for the child process,
     *             or null for using the current environment
     * @param command is a list containing the binary to execute and all of its parameters
     * @throws ExecutionException exception thrown when process could not be executed normally
     */
    public void execute(File dir, Map<String, String> envp, List<String> command)
            throws ExecutionException, CancellationException {
        final String commandStr = String.join(" ", command);
        try {
            if(command == null) // if we don't have a command...
                throw new ExecutionException(new NullPointerException("Command cannot be null"));
            /* Set up the command / process builder */
            ProcessBuilder pb = new ProcessBuilder(command);
            if(dir != null) pb.directory(dir); /* set directory */
            /* Set up the environment */
            Map<String,String> pbEnv = pb.environment();
            if(envp != null) {
                // A given environment replaces the inherited one entirely.
                pbEnv.clear();
                pbEnv.putAll(envp);
            } else {
                // clean up a few things RDI sets for JAVA & RDI setup
                String[] envVars = {"RDI_START_FROM_JAVA", "RDI_JAVAARGS", "RDI_JAVALAUNCH",
                                    "RDI_JAVA_PLATFORM", "_",
                                    "RDI_PROG", "RDI_EXECCLASS"};
                // Launcher variables inherited from a Java launch are removed so the child does
                // not inherit them.
                for(String var : envVars)
                    if(pbEnv.containsKey(var)) pbEnv.remove(var);
            }
            /* Setup outputs */
            pb.redirectErrorStream(true);
            // Server output goes straight to this process's console; nothing is piped, so the
            // child cannot block on a full pipe.
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            if(isVerbose()) System.out.printf("ServerHandler: About to start with command line:\n%s\n", commandStr);
            // Returns without waiting; any earlier process handle is overwritten, so callers stop
            // the old server first.
            m_process = pb.start();

            if(isVerbose()) System.out.println("ServerHandle: Server execution started.");
        } catch (Exception ex) {
            // Every failure, including the null check, arrives as one ExecutionException naming
            // the command line.
            throw new ExecutionException("Error occurred executing the command: " + commandStr, ex);
        }
    }

    /*
     * Verbose management
     */
    private boolean m_verbose = false;
    public void setVerbose(boolean b) {
       m_verbose = b;
    }
    boolean isVerbose() {
       return m_verbose;
    }

    private Process m_process = null;
}
