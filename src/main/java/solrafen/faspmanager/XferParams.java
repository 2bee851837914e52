/*
 * Adds transfer options on top of SharedXferParams. buildCommand appends command-line flags after
 * the superclass's arguments, and buildOOptionString appends comma-separated options after the
 * superclass's option string.
 */
package solrafen.faspmanager;

import java.util.List;

public class XferParams extends SharedXferParams 
{
	private static final long serialVersionUID = -7285621089050410701L;
	public ContentProtection contentProtection = ContentProtection.DEFAULT;
	public String contentProtectionPass = "";
	public boolean createPath = false;
	public DeleteSource deleteSource = DeleteSource.DEFAULT;
	public List<String> excludePatterns = null;
	public Overwrite overwrite = Overwrite.DEFAULT;
	public boolean preCalculateJobSize = false;
	public boolean preserveDates = false;
	public Resume resumeCheck = Resume.DEFAULT;
	
	/**
	 * Flags follow in a fixed order: -d, then -p, then the resume option unless it is OFF, then
	 * one -E per exclude pattern with the pattern in quotes. With createPath set and patterns a
	 * and b, the superclass arguments are followed by -d, -E"a" and -E"b".
	 */
	String[] buildCommand(boolean includePassword) 
	{
		String[] superCommand = super.buildCommand(includePassword);
		// Scratch space for the three flags and every exclude pattern. Only the first commandIndex
		// entries are copied out.
		String[] command = new String[3 + (excludePatterns == null ? 0 : excludePatterns.size())];

		int commandIndex = 0;
		
		if (createPath) 
		{
			command[commandIndex++] = "-d";
		}
		
		if (preserveDates) 
		{
			command[commandIndex++] = "-p";
		}
		if (resumeCheck != Resume.OFF) 
		{
			command[commandIndex++] = resumeCheck.getCommandLineOption();
		}
		if (excludePatterns != null) 
		{
			for (String excludePattern : excludePatterns) 
			{
				command[commandIndex++] = "-E\"" + excludePattern + "\"";
			}
		}

		// The result is sized to hold the superclass arguments plus only the flags that were set.
		String[] realCommand = new String[superCommand.length + commandIndex];

		System.arraycopy(superCommand, 0, realCommand, 0, superCommand.length);
		System.arraycopy(command, 0, realCommand, superCommand.length, commandIndex);

		return realCommand;
	}

	/**
	 * The overwrite and PreCalculateJobSize options are always added, so the builder is never
	 * empty. When the superclass returns "", the string starts with a comma, and that comma is
	 * removed; for example ",X,PreCalculateJobSize=no" becomes "X,PreCalculateJobSize=no".
	 */
	String buildOOptionString() 
	{
		StringBuilder oOptionBuilder = new StringBuilder();

		oOptionBuilder.append(super.buildOOptionString());

		if (contentProtection != ContentProtection.OFF) 
		{
			oOptionBuilder.append("," + contentProtection.getCommandLineOption());
		}
		if (deleteSource != DeleteSource.OFF) 
		{
			oOptionBuilder.append("," + deleteSource.commandLineOption);
		}
		oOptionBuilder.append("," + overwrite.getCommandLineOption());
		oOptionBuilder.append(",PreCalculateJobSize=" + (preCalculateJobSize ? "yes" : "no"));

		return ',' == oOptionBuilder.charAt(0) ? oOptionBuilder.deleteCharAt(0).toString() : oOptionBuilder.toString();
	}
	
	/**
	 * Adds no checks of its own and returns the superclass result.
	 */
	public boolean validate() 
	{
		return super.validate();
	}
}
