/*
 * Walks a zip stream entry by entry, recreating folders and copying each file's bytes under the
 * output folder through one shared 1 KB buffer.
 */
package com.tencent.groupon.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * Unpacks every entry of zipFile, folders included, under outDir. Returns false on any failure.
	 */
	public static boolean unZipFolder(String zipFile, String outDir) {
		L.E("unZipFolder:" + zipFile + "  " + outDir);
		File baseDir = new File(outDir);
		try {
			ZipInputStream input = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry entry;
				byte[] buff = new byte[1024];
				while ((entry = input.getNextEntry()) != null) {
					File outFile = new File(baseDir, entry.getName());
					if (entry.isDirectory()) {
						outFile.mkdirs();
						continue;
					}
					// Parent folders are made here too, since a file entry may come before its
					// folder's entry, or have none.
					outFile.getParentFile().mkdirs();
					OutputStream output = new BufferedOutputStream(new FileOutputStream(outFile));
					int len;
					// read returns -1 at the end of the current entry, not of the whole archive,
					// so each file gets only its own bytes.
					while ((len = input.read(buff)) != -1) {
						output.write(buff, 0, len);
					}
					output.close();
				}
			} finally {
				input.close();
			}
		} catch (Exception e) {
			L.E("unZipFolder:" + e.toString());
			return false;
		}
		return true;
	}
}
