/*
 * Pairs a command with an Integer source key for the outgoing queue; the checking constructor
 * rejects a null for either one.
 */
package com.melnera.sketcher.client;

public class QueuedCommand
{
	private Integer sourceKey;
	private TargetResolver command;

	public QueuedCommand(Integer sourceKey, TargetResolver command)
	{
		if(sourceKey==null)
			throw new NullPointerException("Source key can't be null.");

		if(command==null)
			throw new NullPointerException("Command can't be null.");

		this.sourceKey=sourceKey;
		this.command=command;
	}

	public final Integer getSourceKey(){return this.sourceKey;}
	public final TargetResolver getCommand(){return this.command;}

	/**
	 * This constructor skips those checks and leaves both fields null.
	 */
	public QueuedCommand(){}
}
