package com.velrano.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalUserFileTest {

	@Test
	public void storedUidAndPasswordComeBackForTheNextStartAndAreReplacedOnSave() throws Exception {
		File shared = new File(LocalUserFile.FOLDER_NAME, "infos.conf");
		assertNull(LocalUserFile.getUidAndPassword());
		LocalUserFile.save("17", "first");
		LocalUserFile.save("17", "second");
		assertArrayEquals(new String[] { "17", "second" }, LocalUserFile.getUidAndPassword());
		assertFalse(shared.exists()); // not on shared storage, where other apps read it
		// an older version's file there still logs in, and the next save takes it away
		Files.write(shared.toPath(), "18\nold".getBytes());
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "infos.conf").delete();
		assertArrayEquals(new String[] { "18", "old" }, LocalUserFile.getUidAndPassword());
		LocalUserFile.save("18", "old");
		assertFalse(shared.exists());
	}
}
