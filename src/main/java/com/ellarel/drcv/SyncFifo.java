/*
 * Connects a client to the rule service over named pipes. The constructor makes a random token and
 * sends a START_SESSION request carrying it through the shared main fifo. It then waits for the
 * per-client read and write fifos named after that token and opens streams on them. Both phases
 * retry with doubling sleeps, and the streams stay null if no attempt succeeds.
 */
package com.ellarel.drcv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import ui.sdx.rulecheck.pb.RuleService;

public class SyncFifo
{

	/**
	 * Windows named pipes live in the pipe namespace, while elsewhere the fifos are files under
	 * /tmp.
	 */
	public static String FIFO_PREFIX = (ServerHandle.isWindows()
			? "\\\\.\\pipe\\xrc" : "/tmp/xrc");
	public static String MAIN_FIFO_PREFIX = FIFO_PREFIX + "main";
	/**
	 * With these values each retry loop sleeps 160, 320, 640, 1280, 2560 and 5120 ms before its
	 * attempts, about 10 s in all.
	 */
	static int CONNECT_RETRIES = 6;
	static int RETRY_PERIOD =  160;

	private boolean m_verbose = false;
	private String m_mainFifoName;
	private String m_connectToken;

	private DataInputStream m_inputStream;
	private DataOutputStream m_outputStream;
	
	public void setVerbose(final boolean verbose)
	{
		m_verbose = verbose;
	}

	boolean isVerbose() { return m_verbose; }
	boolean doOutput() { return isVerbose(); }

	void sendConnectRequest() throws InterruptedException
	{
		// The token is sent as both uuid and name, and it also picks the per-client fifo names the
		// constructor waits for.
		RuleService.StartSession.Builder sessionBuilder = RuleService.StartSession.newBuilder().setUuid(m_connectToken).setName(m_connectToken);

		RuleService.Request request = RuleService.Request.newBuilder().setType(RuleService.Request.RequestType.START_SESSION).setStartSession(sessionBuilder).build();
		long sleepTime = RETRY_PERIOD;
		Path mainPipePath = Paths.get(m_mainFifoName);
		// After the last failed attempt this returns without throwing, so the constructor still
		// goes on to wait for the per-client fifos.
		for (int i=0; i< CONNECT_RETRIES; ++i)
		{
			Thread.sleep(sleepTime);
			sleepTime <<= 1;
			if (doOutput())
			{
				System.out.printf("JAVA CLIENT SyncFifo: client connect attempt %d to server fifo %s%n", i+1, m_mainFifoName);
			}
			try
			{
				if (!Files.exists(mainPipePath) || !Files.isWritable(mainPipePath))
				{
					if (doOutput())
					{
						System.out.printf("JAVA CLIENT SyncFifo: main fifo not available yet, will wait...%n");
					}
					continue;
				}

				DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(m_mainFifoName));
				if (doOutput())
				{
					System.out.printf("JAVA CLIENT SyncFifo: writing size %d%n", request.getSerializedSize());
				}
				// Frames the request as a 4-byte big-endian length followed by the protobuf bytes,
				// so the reader knows how many bytes to take.
				outputStream.writeInt(request.getSerializedSize());
				if (doOutput())
				{
					System.out.printf("JAVA CLIENT SyncFifo: writing message data, with token %s%n", m_connectToken);
				}
				request.writeTo(outputStream);
				outputStream.close();
				if (doOutput()) { System.out.println("JAVA CLIENT SyncFifo: initiated connection on rule service main fifo."); }
				return;
			}
			catch (IOException e)
			{
				if (doOutput())
				{
					System.out.printf("JAVA CLIENT SyncFifo: failed to send init message to server fifo%n");
				}
			}
		}
	}
	
	public SyncFifo(String mainFifoName, boolean verbose) throws Exception
	{
		m_mainFifoName = mainFifoName;
		m_connectToken = UUID.randomUUID().toString();
		m_verbose = verbose;
		sendConnectRequest();
		// The write builder is copied before append('1') changes the base, giving names ending in
		// _1 for reading and _0 for writing, e.g. /tmp/xrc<token>_1.
		StringBuilder baseFifoSb = new StringBuilder(FIFO_PREFIX).append(m_connectToken).append('_');
		StringBuilder write = new StringBuilder(baseFifoSb);
		String readFifo = baseFifoSb.append('1').toString();
		String writeFifo = write.append('0').toString();
		long sleepTime = RETRY_PERIOD;
		Path inPipePath = Paths.get(readFifo);
		Path outPipePath = Paths.get(writeFifo);
		
		// If no attempt finds both fifos, the loop ends with the streams still null, and
		// getInputStream then throws.
		for (int i=0; i< CONNECT_RETRIES; ++i)
		{
			if (doOutput())
			{
				System.out.printf("JAVA CLIENT SyncFifo: read/write connect attempt %d%n", i + 1);
			}
			Thread.sleep(sleepTime);
			sleepTime <<= 1;
			if (Files.exists(inPipePath) && Files.exists(outPipePath))
			{
				try
				{
					if (doOutput())
					{
						System.out.printf("JAVA CLIENT SyncFifo: creating read stream for fifo %s%n", readFifo);
						System.out.printf("JAVA CLIENT SyncFifo: creating write stream for fifo %s%n", writeFifo);
					}
					m_inputStream = new DataInputStream(new FileInputStream(readFifo));
					m_outputStream = new DataOutputStream(new FileOutputStream(writeFifo));
					return;
				}
				catch (Exception e)
				{
					// Both fields are cleared before the exception is rethrown to the caller.
					m_inputStream = null;
					m_outputStream = null;
					System.err.printf("JAVA CLIENT SyncFifo: exception trying to connect to pipes: %s%n", e);
					e.printStackTrace();
					throw e;
				}
			}
		}
	}

	public DataInputStream getInputStream() throws Exception
	{
		if (m_inputStream == null)
		{
			throw new Exception("Client has no connected read fifo");
		}
		return m_inputStream;
	}
	
	public DataOutputStream getOutputStream() throws Exception
	{
		if (m_inputStream == null)
		{
			throw new Exception("Client has no connected read fifo");
		}
		return m_outputStream;
	}
}
