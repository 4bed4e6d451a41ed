/*
 * Extracts every entry of a zip archive into a target folder, doing all the work inside the
 * constructor, which takes either a file path or an open stream. Both constructors run the same
 * loop. It appends a slash to the target and creates it. For each entry, it checks with
 * isInsideDirectory that the resolved path stays under the target, creates folders, and copies
 * file bytes through one shared buffer. Any failure is logged and rethrown, and entries already
 * written stay on disk.
 */
package com.drabevio.marshm;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUnZip {
	/**
	 * Unzip files from zip format to new location
	 */
	public FileUnZip(String _zipFile, String _location) throws IOException {
		String TAG = "Unzip";
		int BUFFER_SIZE = 4028;

		try {

			int size;
			byte[] buffer = new byte[BUFFER_SIZE];

			// Entry names are joined to this string directly, so without the slash "out" plus
			// "a.txt" would give "outa.txt".
			if (!_location.endsWith("/")) {
				_location += "/";
			}
			File f = new File(_location);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(_zipFile), BUFFER_SIZE));
			try {
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					String path = _location + ze.getName();

					Log.e(TAG, "file name and path=" + path);

					File unzipFile = new File(path);
					// Entries whose names climb out of the target, such as "../x", are logged and
					// skipped.
					if (!isInsideDirectory(f, unzipFile)) {
						Log.e(TAG, "Skipping entry outside target folder: " + ze.getName());
						continue;
					}

					if (ze.isDirectory()) {
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} else {

						// check for and create parent directories if they don't exist
						File parentDir = unzipFile.getParentFile();
						// Parent folders are created here as well, because an archive may list a
						// file before its folder entry, or with no folder entry at all.
						if (null != parentDir) {
							if (!parentDir.isDirectory()) {
								parentDir.mkdirs();
							}
						}

						// unzip the file
						FileOutputStream out = new FileOutputStream(unzipFile,false);
						BufferedOutputStream fout = new BufferedOutputStream(out,BUFFER_SIZE);

						// read returns -1 at the end of the current entry, not of the whole
						// archive, so each file gets only its own bytes; the output is flushed and
						// closed even if a read fails.
						try {
							while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
								fout.write(buffer, 0, size);
							}
							zin.closeEntry();
						} finally {
							fout.flush();
							fout.close();
						}
					}
				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unzip exception", e);
			throw e;
		}
	}

	/**
	 * Same extraction from a stream the caller supplies; closing the ZipInputStream at the end
	 * also closes that stream.
	 */
	public FileUnZip(InputStream _zipFile,String _location) throws IOException {
		String TAG = "Unzip";
		int BUFFER_SIZE = 4028;

		try {

			int size;
			byte[] buffer = new byte[BUFFER_SIZE];

			if (!_location.endsWith("/")) {
				_location += "/";
			}
			File f = new File(_location);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(_zipFile, BUFFER_SIZE));
			try {
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					String path = _location + ze.getName();

					Log.e(TAG, "file name and path=" + path);

					File unzipFile = new File(path);
					if (!isInsideDirectory(f, unzipFile)) {
						Log.e(TAG, "Skipping entry outside target folder: " + ze.getName());
						continue;
					}

					if (ze.isDirectory()) {
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} else {

						// check for and create parent directories if they don't exist
						File parentDir = unzipFile.getParentFile();
						if (null != parentDir) {
							if (!parentDir.isDirectory()) {
								parentDir.mkdirs();
							}
						}

						// unzip the file
						FileOutputStream out = new FileOutputStream(unzipFile,false);
						BufferedOutputStream fout = new BufferedOutputStream(out,BUFFER_SIZE);

						try {
							while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
								fout.write(buffer, 0, size);
							}
							zin.closeEntry();
						} finally {
							fout.flush();
							fout.close();
						}
					}
				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unzip exception", e);
			throw e;
		}
	}

	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links. Adding the separator stops a sibling
		// such as "/data/outx" from matching the base "/data/out". "/data/out/../evil" resolves to
		// "/data/evil" and fails the check.
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

}
