/*
 * Keeps a locally stored bundle of web pages in step with a copy on a server. checkUpdateWebs
 * drives the rest: it reads the server's version JSON and the version saved in SharedPreferences,
 * and it counts the files under the web directory. Only when these disagree does it download a
 * zip, rebuild the directory from it and make sure js/lib.js exists from the app assets. It then
 * keeps the zip as a backup and records the new version. The file count and the saved fileNum both
 * use the recursive count minus one, which checkFileNum relies on too, and every step reports
 * success as a boolean instead of throwing.
 */
package com.tencent.groupon.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class UpdateUtils {
	/**
	 * Pair of numbers describing a web bundle, filled either from the server JSON or from
	 * SharedPreferences, which use the same key names.
	 */
	public static class WebVersion {
		public int versionCode = 0; // new version
		public int fileNum = 0; // newFile

		@Override
		public String toString() {
			return "WebVersion [versionCode=" + versionCode + ", fileNum=" + fileNum + "]";
		}
	}

	public static String getWebBaseDir(Context context) {
		String appDir = context.getFilesDir().getAbsolutePath();
		String webBaseDir = appDir + File.separator + Config.WEB_DIR;
		return webBaseDir;
	}

	/**
	 * Returns true when the local pages are current or were replaced successfully, and false
	 * otherwise. A missing or unparsable server version returns false without touching any files.
	 * Network I/O happens through getServerWebVersion and getNetZipFile.
	 */
	public static boolean checkUpdateWebs(Context context) {
		String appDir = context.getFilesDir().getAbsolutePath();
		String webBaseDir = getWebBaseDir(context);
		String dstZipFilePath = appDir + File.separator + Config.UPDATE_ZIP;
		String backupDir = appDir + File.separator + Config.UPDATE_BACKUP_DIR;
		boolean bRet = false;

		L.E("checkUpdateWebs, webBaseDir:" + webBaseDir);

		WebVersion serVer = getServerWebVersion();
		WebVersion locVer = getLocalWebVersion(context);

		if (serVer == null) {
			bRet = false;
		} else {
			// The minus one matches checkFileNum; the clamp makes an absent or empty directory
			// give 0, which always forces a download.
			int localFileNum = getFileNum(webBaseDir) - 1;
			if (localFileNum < 0)
				localFileNum = 0;
			L.E("localFileNum:" + localFileNum);
			L.E("serVer:" + serVer);
			L.E("locVer:" + locVer);
			// The download is skipped only when files exist, their count equals the server's
			// fileNum, and the server version is not newer. A version that was never saved reads
			// as -1, so any server version of 0 or more triggers a download.
			if (localFileNum != 0 && localFileNum == serVer.fileNum && serVer.versionCode <= locVer.versionCode) {
				bRet = true;
			} else {
				// get New Zip
				String updateURL = Config.getUpdateURL();
				bRet = getNetZipFile(updateURL, dstZipFilePath);
				if (bRet == true) {
					// This deletion result is only logged, because the unzip result overwrites it.
					bRet = delDir(webBaseDir);
					L.E("del Old webDir, Ret:" + bRet);

					// The archive is unpacked into the app files directory, so the web directory
					// is rebuilt only if the archive holds it at its top level.
					bRet = ZipUtils.unZipFolder(dstZipFilePath, appDir);
					L.E("unZip, Ret:" + bRet);
					if (bRet) {
						bRet = copyJsLib(context, webBaseDir);
						if (bRet == true) {
							// The backup is replaced only after a successful unzip and lib.js
							// check, so it holds the zip of the last install that got this far.
							delDir(backupDir);
							copyFile(appDir, backupDir, Config.UPDATE_ZIP);
							delFile(dstZipFilePath);
							// The version is saved last, so an interrupted update leaves the old
							// version stored and the next check tries again.
							saveWebVersion(context, serVer);
							bRet = true;
						} else {
							delFile(dstZipFilePath);
							bRet = false;
						}
					} else {
						// del page dir
						delDir(webBaseDir);
						delFile(dstZipFilePath);
						// get old
						String backupZip = backupDir + File.separator + Config.UPDATE_ZIP;
						// Restores the pages from the backup zip of the last install; if that zip
						// is absent, the web directory stays empty and the result is still false.
						ZipUtils.unZipFolder(backupZip, appDir);
						// copy jslib
						copyJsLib(context, webBaseDir);
						bRet = false;
					}
				} else {
					delFile(dstZipFilePath);
					bRet = false;
				}
			}
		}
		return bRet;
	}

	/**
	 * Ensures webBaseDir/js/lib.js exists, copying it from the asset of the same name when
	 * missing; an existing file is left as it is and counts as success.
	 */
	private static boolean copyJsLib(Context context, String webBaseDir) {
		String libJsPath = webBaseDir + "/js/lib.js";
		String libJsDir = webBaseDir + "/js";
		boolean bRet = false;
		File libFile = new File(libJsPath);
		if (libFile.exists()) {
			bRet = true;
		} else {
			File libDir = new File(libJsDir);
			if (!libDir.exists()) {
				libDir.mkdirs();
			}
			bRet = copyAssetsFile(context, "lib.js", libJsPath);
			L.E("copyLibJs:" + bRet);
		}
		return bRet;
	}

	public static boolean checkFileNum(Context context) {
		String webBaseDir = getWebBaseDir(context);
		int fileNum = getFileNum(webBaseDir);
		WebVersion locVer = getLocalWebVersion(context);
		L.E("checkFileNum:" + (fileNum - 1) + " " + locVer.toString());
		// True only when the directory has entries and the recursive count minus one equals the
		// saved fileNum; with no directory the result is false.
		return fileNum != 0 && locVer.fileNum == fileNum - 1;
	}

	/**
	 * Streams the body of srcUrl into dstFilePath using the configured timeouts. Any exception,
	 * such as a timeout or an HTTP error status raised by getInputStream, returns false and can
	 * leave a partial file, which checkUpdateWebs deletes.
	 */
	public static boolean getNetZipFile(String srcUrl, String dstFilePath) {
		L.E("getNetZipFile,url:" + srcUrl + "  " + dstFilePath);
		long t1 = System.currentTimeMillis();
		boolean bRet = true;
		try {
			URL url = new URL(srcUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(Config.CONNECT_TIME_OUT);
			urlConnection.setReadTimeout(Config.READ_TIME_OUT);
			urlConnection.connect();
			InputStream input = urlConnection.getInputStream();
			BufferedInputStream buffInput = new BufferedInputStream(input);
			FileOutputStream output = new FileOutputStream(dstFilePath);
			BufferedOutputStream buffOutput = new BufferedOutputStream(output);
			copyStream(buffInput, buffOutput);
			buffInput.close();
			buffOutput.close();
			output.close();
			input.close();
			urlConnection.disconnect();
		} catch (Exception e) {
			L.E("getNetZipFile:" + e.toString());
			e.printStackTrace();
			return false;
		}
		long t2 = System.currentTimeMillis();
		L.E("getNetZipFile, time:" + ((t2 - t1)));
		return bRet;
	}

	public static boolean copyAssetsFile(Context context, String assetsFileName, String desFile) {
		L.E("copyAssetsFile:" + assetsFileName + "  " + desFile);
		boolean bRet = true;
		// 创建输入流对象
		try {
			InputStream input = context.getAssets().open(assetsFileName);
			BufferedInputStream buffInput = new BufferedInputStream(input);
			FileOutputStream output = new FileOutputStream(desFile);
			BufferedOutputStream buffOutput = new BufferedOutputStream(output);
			copyStream(buffInput, buffOutput);
			buffInput.close();
			buffOutput.close();
			output.close();
			input.close();
		} catch (Exception e) {
			L.E("copyAssetsFile:" + e.toString());
			e.printStackTrace();
			bRet = false;
		}
		return bRet;

	}

	/**
	 * Copies srcDir/fileName to the same name in dstDir and creates both directories if they are
	 * missing; a missing source file makes the open fail and returns false.
	 */
	public static boolean copyFile(String srcDir, String dstDir, String fileName) {
		L.E("copyFile:" + srcDir + "  " + dstDir + "  " + fileName);
		boolean bRet = true;
		File srcFile = new File(srcDir);
		File dstFile = new File(dstDir);
		if (!srcFile.exists()) {
			srcFile.mkdirs();
		}
		if (!dstFile.exists()) {
			dstFile.mkdirs();
		}

		// 创建输入流对象
		try {
			InputStream input = new FileInputStream(srcDir + File.separator + fileName);
			BufferedInputStream buffInput = new BufferedInputStream(input);
			FileOutputStream output = new FileOutputStream(dstDir + File.separator + fileName);
			BufferedOutputStream buffOutput = new BufferedOutputStream(output);
			copyStream(buffInput, buffOutput);
			buffInput.close();
			buffOutput.close();
			output.close();
			input.close();
		} catch (Exception e) {
			L.E("copyFile:" + e.toString());
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Copies in 1 KB chunks until the end of the stream and then flushes, leaving both streams
	 * open for the caller to close.
	 */
	private static void copyStream(BufferedInputStream buffInput, BufferedOutputStream buffOutput) throws IOException {
		int len;
		byte[] buff = new byte[1024];
		while (true) {
			len = buffInput.read(buff);
			if (len == -1) {
				break;
			}
			buffOutput.write(buff, 0, len);
		}
		buffOutput.flush();
	}

	public static WebVersion getServerWebVersion() {
		long t1 = System.currentTimeMillis();
		String versionJsURL = Config.getVersionJsURL();
		L.E("getServerWebVersion:" + versionJsURL);
		String jsonStr = NetUtils.getJSONData(versionJsURL);
		long t2 = System.currentTimeMillis();
		L.E("getServerWebVersion time:" + (t2 - t1));
		return parseWebVersionJson(jsonStr);
	}

	public static void saveWebVersion(Context context, WebVersion webVersion) {
		SharedPreferences settings = context.getSharedPreferences(Config.CONFIG_XML, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("newVersion", webVersion.versionCode); // new version
		editor.putInt("newFile", webVersion.fileNum);
		editor.commit();
		L.E("saveWebVersion:" + webVersion);
	}

	public static WebVersion getLocalWebVersion(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Config.CONFIG_XML, 0);
		WebVersion webVersion = new WebVersion();
		webVersion.versionCode = settings.getInt("newVersion", -1); // new
																	// version
		webVersion.fileNum = settings.getInt("newFile", 0);
		return webVersion;
	}

	/**
	 * Expects an object with integer fields newVersion and newFile; invalid JSON, a null string or
	 * a missing key yields null rather than a partly filled object.
	 */
	private static WebVersion parseWebVersionJson(String jsonStr) {
		WebVersion webVersion = null;
		try {
			L.E("parseWebVersionJson:" + jsonStr);
			webVersion = new WebVersion();
			JSONObject jsonObj = new JSONObject(jsonStr);
			int versionCode = jsonObj.getInt("newVersion");
			int fileNum = jsonObj.getInt("newFile");
			webVersion.versionCode = versionCode;
			webVersion.fileNum = fileNum;
		} catch (Exception e) {
			L.E("parseWebVersionJson:" + e.toString());
			e.printStackTrace();
			webVersion = null;
		}
		return webVersion;
	}

	/**
	 * A missing path counts as deleted; a directory is not removed and returns false.
	 */
	public static boolean delFile(String filePath) {
		L.E("delFile:" + filePath);
		boolean bRet = true;
		File file = new File(filePath);
		if (!file.exists()) {
			bRet = true;
		} else if (file.isFile()) {
			bRet = file.delete();
		} else {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Deletes depth-first and stops at the first failure, returning false and leaving the
	 * remaining entries in place; a missing path returns true.
	 */
	public static boolean delDir(String baseDir) {
		L.E("delDir:" + baseDir);
		boolean bRet = true;
		File baseFile = new File(baseDir);
		if (baseFile.exists()) {
			if (!baseFile.isFile()) {
				File[] files = baseFile.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						bRet = files[i].delete();
						if (!bRet)
							return false;
					} else {
						bRet = delDir(files[i].getAbsolutePath());
						if (!bRet)
							return false;
					}
				}
				bRet = baseFile.delete();
			} else {
				bRet = baseFile.delete();
			}
		}
		return bRet;
	}

	public static int getFileNum(String dir) {
		int fileNum = fileNumInDir(dir);
		L.E("getFileNum:" + fileNum);
		return fileNum;
	}

	/**
	 * Counts entries recursively, with each subdirectory replaced by its own count. Example: two
	 * files plus a folder holding three files gives 3, then 3 + 3 - 1 = 5, and an empty folder
	 * adds nothing. A missing path or a plain file gives 0.
	 */
	public static int fileNumInDir(String dir) {
		int num = 0;
		File file = new File(dir);
		if (file.exists() && file.isDirectory()) {
			File[] fileList = file.listFiles();
			num = fileList.length;
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					num = num + fileNumInDir(fileList[i].getAbsolutePath()) - 1;
				}
			}
		}
		return num;
	}
}
