/*
 * Command base holding an App; exec is abstract, init and finish do nothing.
 */
package com.obdelio.runservlet.control;

public abstract class Command 
{
	protected App app;

	protected Command(App app)
	{
		this.app = app;
	}

	public void init()
	{
	}

	public abstract boolean exec(String [] args);

	public void finish()
	{
	}
}
