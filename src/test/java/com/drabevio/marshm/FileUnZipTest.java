/*
 * Checks FileUnZip reading from a file path and from a stream: folder entries and nested files
 * come out under the target folder, an entry whose name climbs out with ".." is not written, and a
 * missing or truncated archive raises IOException. Each archive is built inside the test, so no
 * fixture files are needed.
 */
package com.drabevio.marshm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUnZipTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void extractsFromAPathOrAStreamAndSkipsEntriesOutsideTheFolder() throws Exception {
		File zip = temp.newFile("www.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// A trailing slash marks a folder entry, which gets no bytes; each file's content is its
		// own name, so the read-back can compare it with the path.
		for (String name : new String[] { "css/", "js/lib/app.js", "../escaped.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/"))
				out.write(name.getBytes());
		}
		out.close();
		new FileUnZip(zip.getPath(), temp.getRoot() + "/fromPath/www");
		new FileUnZip(new FileInputStream(zip), temp.getRoot() + "/fromStream/www");
		for (String from : new String[] { "fromPath", "fromStream" }) {
			File folder = new File(temp.getRoot(), from);
			assertTrue(new File(folder, "www/css").isDirectory());
			assertEquals("js/lib/app.js", new String(Files.readAllBytes(new File(folder, "www/js/lib/app.js").toPath())));
			// The ".." entry would resolve to this folder, one level above www, so its absence
			// shows the entry was skipped.
			assertFalse(new File(folder, "escaped.txt").exists());
		}
	}

	@Test
	public void aMissingOrTruncatedZipThrows() throws Exception {
		// The constructor itself does the extraction, so a failure shows up as an exception from
		// new.
		assertThrows(IOException.class, () -> new FileUnZip(temp.getRoot() + "/missing.zip", temp.getRoot() + "/out"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("data.bin"));
		byte[] data = new byte[8192];
		// Seeded random bytes hardly compress, so cutting the archive in half stops it inside the
		// entry's data rather than after it.
		new Random(1).nextBytes(data);
		out.write(data);
		out.close();
		byte[] half = Arrays.copyOf(zip.toByteArray(), zip.size() / 2);
		assertThrows(IOException.class, () -> new FileUnZip(new ByteArrayInputStream(half), temp.getRoot() + "/out"));
	}
}
