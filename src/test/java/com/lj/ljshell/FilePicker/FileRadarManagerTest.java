/*
 * Tests of the FileRadarManager index of files on external storage, as ljshell starts it. Each
 * test starts ljshell, which asks for a scan that runs off the test thread, and waitForScan polls
 * the singleton until its mStartCallTime is back to 0, which the tests take as the scan being
 * over. Queries answer a cursor whose first column is a file path, and the expected lists are
 * ordered newest-modified first. The tests read and set package-visible fields, and one private
 * flag by reflection, to stage scan states, and they put those values back afterwards.
 */
package com.lj.ljshell.FilePicker;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Environment;

import com.lj.ljshell.ljshellTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file index as ljshell sets it up: root = external storage, database under the app's doc root. */
@RunWith(RobolectricTestRunner.class)
public class FileRadarManagerTest
{
	private static File file(String name, long mtime) throws Exception
	{
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		// createNewFile fails if the file already exists, so each name is created once per test.
		assertTrue(f.createNewFile());
		// The modification time decides both the order of query results and whether a later rescan
		// picks the file up.
		assertTrue(f.setLastModified(mtime));
		return f;
	}

	private static FileRadarManager waitForScan() throws Exception
	{
		FileRadarManager radar = FileRadarManager.getInstance();
		// Up to 1000 polls 10 ms apart, about 10 s, after which the assert below fails instead of
		// hanging.
		for (int i = 0; i < 1000 && radar.mStartCallTime != 0; i++)
			Thread.sleep(10);
		assertEquals(0, radar.mStartCallTime);
		return radar;
	}

	private static List<String> names(Cursor cursor)
	{
		List<String> names = new ArrayList<String>();
		// Column 0 is taken as the full path, and only the file name is kept; the cursor is closed
		// once read.
		while (cursor.moveToNext())
			names.add(new File(cursor.getString(0)).getName());
		cursor.close();
		return names;
	}

	@Test
	public void firstStartScansAtOnce() throws Exception
	{
		long now = System.currentTimeMillis();
		// Times set 1 s apart give the expected order: b, notes, c, a.
		file("a.pdf", now - 4000);
		file("books/b.pdf", now - 1000);
		file("c.doc", now - 3000);
		file("notes.txt", now - 2000);
		file("catalog/x.txt", now);	// a .txt whose path holds "log" is left out
		// A name with no extension is not counted as a document.
		file("README", now);
		ljshellTest.start();
		FileRadarManager radar = waitForScan();
		// A null extension list means every document type.
		assertEquals(Arrays.asList("b.pdf", "notes.txt", "c.doc", "a.pdf"), names(radar.query(FileRadarManager.TYPE_DOC, null)));
		// Naming pdf and doc drops notes.txt but keeps the newest-first order.
		assertEquals(Arrays.asList("b.pdf", "c.doc", "a.pdf"),
				names(radar.query(FileRadarManager.TYPE_DOC, new ArrayList<String>(Arrays.asList("pdf", "doc")))));
	}

	@Test
	public void rescanAddsOnlyNewerFilesAndTheTimeSurvivesARestart() throws Exception
	{
		// These folders exist before the first scan, so their times predate the saved scan time.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "a/b/c").mkdirs());
		ljshellTest.start();
		FileRadarManager radar = waitForScan();
		long saved = radar.mSaveSearchTime;
		// Older than the saved scan time, so the rescan passes it over.
		file("old.pdf", saved - 60000);
		file("new.pdf", saved + 1000);
		file("a/b/c/deep.pdf", saved + 2000);	// a, b unchanged since the scan
		radar.startToScan();
		waitForScan();
		// deep.pdf is found even though its outer folders are older than the saved time, while
		// old.pdf is left out.
		assertEquals(Arrays.asList("deep.pdf", "new.pdf"), names(radar.query(FileRadarManager.TYPE_DOC, null)));

		saved = radar.mSaveSearchTime;
		ljshellTest.start();
		// A second start keeps the saved scan time and asks for no new scan.
		assertEquals(saved, radar.mSaveSearchTime);
		assertEquals(0, radar.mStartCallTime);
	}

	/** A platform without the hidden MediaFile methods: every file is of unknown type, documents still count. */
	@Test
	public void scanWithoutMediaFileMethods() throws Exception
	{
		ljshellTest.start();
		FileRadarManager radar = waitForScan();
		// Kept so the finally block can put them back on the shared instance.
		Method[] methods = { radar.getFileTypeMethod, radar.isAudioFileTypeMethod, radar.isVideoFileTypeMethod };
		// Nulling all three stands for a platform where the reflection lookups found nothing.
		radar.getFileTypeMethod = radar.isAudioFileTypeMethod = radar.isVideoFileTypeMethod = null;
		try
		{
			file("late.pdf", radar.mSaveSearchTime + 1000);
			radar.startToScan();
			waitForScan();
			assertEquals(Arrays.asList("late.pdf"), names(radar.query(FileRadarManager.TYPE_DOC, null)));
		}
		finally
		{
			radar.getFileTypeMethod = methods[0];
			radar.isAudioFileTypeMethod = methods[1];
			radar.isVideoFileTypeMethod = methods[2];
		}
	}

	@Test
	public void canQueryFollowsTheScanState() throws Exception
	{
		ljshellTest.start();
		FileRadarManager radar = waitForScan();
		assertTrue(radar.canQuery());
		// mScanRunning is private, so it is reached by reflection.
		Field running = FileRadarManager.class.getDeclaredField("mScanRunning");
		running.setAccessible(true);
		// asked for, thread not yet running
		radar.mStartCallTime = System.currentTimeMillis();
		assertFalse(radar.canQuery());
		// running, begun just now / more than 2 s ago
		running.setBoolean(radar, true);
		// Running and begun just now blocks queries; begun 3 s ago, past the 2 s mark, allows
		// them.
		radar.mSaveSearchTime = System.currentTimeMillis();
		assertFalse(radar.canQuery());
		radar.mSaveSearchTime = System.currentTimeMillis() - 3000;
		assertTrue(radar.canQuery());
		// Both are put back so later use of the singleton sees an idle scanner.
		running.setBoolean(radar, false);
		radar.mStartCallTime = 0;
	}
}
