// Stand-in for Chivox's com.chivox.core.Engine (a created evaluation engine): running while it records.
package com.chivox.core;

import com.chivox.cube.param.CoreCreateParam;

public class Engine
{
	final CoreCreateParam createParam;
	volatile boolean running = false;
	volatile boolean stop = false;

	Engine(CoreCreateParam createParam)
	{
		this.createParam = createParam;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void destory()
	{
		stop = true;
	}
}
