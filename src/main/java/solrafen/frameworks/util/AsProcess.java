/*
 * A Process whose work is done by the native library asprocess. Loading the class loads that
 * library and starts native logging. fork joins the command into one string, creates the process
 * natively with or without environment variables, and logs the ids and handles of the result.
 * waitFor, destroy and exitValue pass this object to native calls, then read the Java fields that
 * hold the exit value, ids and handles. No streams are available.
 */
package solrafen.frameworks.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsProcess extends Process 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AsProcess.class);

	/**
	 * The library must be loaded before any native method here runs. If it cannot be found, class
	 * initialization fails with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("asprocess");
		initLog();
	}

	static native AsProcess createProcess(String command);
	
	static native AsProcess createProcessWithEnv(String command, String names[], String values[]);

	static native void exitCode(AsProcess process);

	/**
	 * names and values are parallel arrays: names[i] is paired with values[i]. When names is null
	 * or empty, values is ignored and no environment is passed. A null result from native code
	 * becomes ProcessForkException.
	 */
	public static AsProcess fork(String command[], String names[], String values[])  throws ProcessException
	{
		String commandString = ProcessUtils.commandStringFromArray(command);
		LOGGER.info("Forking command: " + commandString);
		
		AsProcess process = null;
		
		if(null == names || names.length == 0)
		{
			process = AsProcess.createProcess(commandString);
		}
		else
		{
			process = AsProcess.createProcessWithEnv(commandString, names, values);
		}
		
		if(null == process)
		{
			throw new ProcessForkException();
		}

		LOGGER.info(
			"Forked process" +
			" id : [" + process.getProcessId() + "]" +
			" thread id : [" + process.getThreadId() + "]" +
			" process handle : [" + process.getProcessHandle() + "]" +
			" thread handle : [" + process.getThreadHandle() + "]" 
		);

		return process;
	}

	/**
	 * The map is flattened into the parallel arrays in keySet order. For {A=1, B=2} this gives
	 * names [A, B] and values [1, 2], so each value keeps its name's index. A null or empty map
	 * forks with no environment.
	 */
	public static AsProcess fork(String command[], Map<String, String> env) throws ProcessException
	{
		if(null == env || env.size() == 0)
		{
			return fork(command, (String[])null, (String[])null);
		}

		String names[] = new String[env.size()];
		String values[] = new String[env.size()];
		
		int index = 0;
		
		for(String key : env.keySet())
		{
			names[index] = key;
			values[index] = env.get(key);
			index++;
		}
		
		return fork(command, names, values);
	}

	/**
	 * Initializes native logging
	 */
	static native void initLog();

	static native void killProcess(AsProcess process);

	/**
	 * Terminates native logging
	 */
	static native void termLog();

	static native void waitForProcess(AsProcess process);

	@Override
	public void destroy() 
	{
		// Logs the identifiers, kills the process natively, then logs the exit code read through
		// exitValue.
		LOGGER.info(
			"Killing process" +
			" id : [" + getProcessId() + "]" +
			" thread id : [" + getThreadId() + "]" +
			" process handle : [" + getProcessHandle() + "]" +
			" thread handle : [" + getThreadHandle() + "]" 
		);

		AsProcess.killProcess(this);
		
		LOGGER.info("Exit code : [" + exitValue() + "]");
	}

	/**
	 * Returns the exitValue field after the native exitCode call. The field starts at 0.
	 */
	public int exitValue() 
	{
		AsProcess.exitCode(this);
		return exitValue;
	}

	// Natively created processes expose no streams
	@Override
	public InputStream getErrorStream() 
	{
		return null;
	}

	@Override
	public InputStream getInputStream() 
	{
		return null;
	}

	@Override
	public OutputStream getOutputStream() 
	{
		return null;
	}

	public long getProcessHandle()
	{
		return processHandle;
	}

	public long getProcessId()
	{
		return processId;
	}

	public long getThreadHandle()
	{
		return threadHandle;
	}

	public long getThreadId()
	{
		return threadId;
	}

	public void setExitValue(int exitValue)
	{
		this.exitValue = exitValue;
	}

	public void setProcessHandle(long processHandle)
	{
		this.processHandle = processHandle;
	}

	public void setProcessId(long processId)
	{
		this.processId = processId;
	}

	public void setThreadHandle(long threadHandle)
	{
		this.threadHandle = threadHandle;
	}

	public void setThreadId(long threadId)
	{
		this.threadId = threadId;
	}

	/**
	 * Blocks in native code until the process ends. The logging call refreshes the exit value
	 * through exitValue, and that field is what is returned.
	 */
	public int waitFor() 
	{
		LOGGER.info(
			"Wait for process" +
			" id : [" + getProcessId() + "]" +
			" thread id : [" + getThreadId() + "]" +
			" process handle : [" + getProcessHandle() + "]" +
			" thread handle : [" + getThreadHandle() + "]" 
		);

		AsProcess.waitForProcess(this);
		
		LOGGER.info("Exit code : [" + exitValue() + "]");
		
		return exitValue;
	}
	
	/**
	 * All of these stay 0 until a setter assigns them.
	 */
	private int exitValue = 0;
	private long processHandle = 0;
	private long processId = 0;
	private long threadHandle = 0;
	private long threadId = 0;
}
