package com.velrano.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalUserFileTest {

	@Test
	public void storedUidAndPasswordComeBackForTheNextStartAndAreReplacedOnSave() throws Exception {
		new File(LocalUserFile.FOLDER_NAME, "infos.conf").delete();
		assertNull(LocalUserFile.getUidAndPassword());
		LocalUserFile.save("17", "first");
		LocalUserFile.save("17", "second");
		assertArrayEquals(new String[] { "17", "second" }, LocalUserFile.getUidAndPassword());
	}
}
