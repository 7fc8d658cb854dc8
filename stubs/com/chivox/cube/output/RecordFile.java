// Stand-in for Chivox's com.chivox.cube.output.RecordFile (the file the engine recorded to).
package com.chivox.cube.output;

import java.io.File;

public class RecordFile
{
	private final File m_file;

	public RecordFile(File file)
	{
		m_file = file;
	}

	public File getRecordFile()
	{
		return m_file;
	}
}
