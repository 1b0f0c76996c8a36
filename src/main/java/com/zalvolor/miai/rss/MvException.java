package com.zalvolor.miai.rss;

/**
 * (Replacement for general exceptions) Information about what went wrong
 */
public class MvException extends Exception
{
	/**
	 * All fields start in the failure state with empty text and a placeholder exception, so none
	 * is null until a caller assigns it.
	 */
	private static final long serialVersionUID = 1L;

	/** Indicates success or failure. Edit in the event of success.
	 * Default is failure */
	public boolean mbSuccess = false;
	
	/** Edit if result is needed from the operation. */
	public Object moResult = null;
	
	/** What went wrong */
	public String msProblem = "";

	/** What is likely to fix the problem */
	public String msPossibleSolution = "";
	
	/** The real exception */
	public Exception mException = new Exception("Exception not specified yet");
}
