package com.ellarel.drcv;

import ui.sdx.rulecheck.pb.RuleService;

/**
 * Interface clients use to communicate with the server via RPCs
 */
public interface ServiceIface
{
	// Control API
	RuleService.Version getVersion() throws Exception;

	/**
	 * Start a session
	 * 
	 * @param msg
	 *            StartSession proto package 
	 * @return Session proto package 
	 * @throws Exception
	 */
	public RuleService.Session startSession(RuleService.StartSession msg) throws Exception;	

	/**
	 * Stop a session.
	 * @param session
	 * @throws Exception
	 */
	public void stopSession(RuleService.Session session) throws Exception;

	/**
	 * Looks up a session by its uuid string, not by a Session message as the other session calls
	 * do.
	 */
	RuleService.Session getSession(String uuid) throws Exception;

	RuleService.SessionResult getSessionResult(RuleService.Session msg) throws Exception;
	
	/**
	 * Resets the given session.
	 * 
	 * @param msg
	 * @throws Exception
	 */
	public boolean resetSession(RuleService.Session msg) throws Exception;

	// Check API
	// -------------------------------------
	public boolean upsertRuleSpec(RuleService.RuleSpec msg) throws Exception;

	/**
	 * Returns nothing, so a failed report can only show as a thrown exception.
	 */
	public void writeReport(RuleService.Session msg) throws Exception;

	// Violation API
	// -------------------------------------
	public RuleService.Violation createViolation(RuleService.CreateViolation msg) throws Exception;	

	public RuleService.Affirmation createAffirmation(RuleService.CreateAffirmation msg) throws Exception;
	
	/**
	 * Load the rule results from a data file
	 * @param msg
	 * @throws Exception
	 */
	public boolean loadRuleDataFile(RuleService.LoadRuleDataFile msg) throws Exception;

	boolean exchangeToken(RuleService.ExchangeToken msg) throws Exception;
	
	/**
	 * The only call declaring no checked exception; failure is reported only through the returned
	 * flag.
	 */
	public boolean stopServer();


}
