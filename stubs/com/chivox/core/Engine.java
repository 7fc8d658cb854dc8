// Stand-in for Chivox's com.chivox.core.Engine (a created evaluation engine): running while it records.
package com.chivox.core;

public class Engine
{
	volatile boolean running = false;
	volatile boolean stop = false;

	public boolean isRunning()
	{
		return running;
	}

	public void destory()
	{
		stop = true;
	}
}
