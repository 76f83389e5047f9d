/*
 * Logs to a file only: E writes nothing unless Config.isLogToFile is true. The first write lazily
 * opens one shared, appending writer on Config.LOG_FILE. release writes a separator and closes it,
 * and a later write reopens it. All I/O errors are swallowed silently.
 */
package com.tencent.groupon.utils;

import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class L {
	
	private static BufferedWriter writer = null;
	
	public static String tag = "qqgroupon";
	
	public static final void E(String msg){
		if(Config.isLogToFile){
			writeLine2File(msg);
		}
	}
	
	public static final void release(){
		try{
			if(writer != null){
				writer.write("\n----------------------------------------------\n");
				writer.flush();
				writer.close();
				writer = null;
			}
		}catch(Exception e){
		}
	}
	
	public static final void writeLine2File(String msg){
		try{
			if(writer == null){
				writer = new BufferedWriter(new FileWriter(Config.LOG_FILE, true));
			}
			// Flushes every line so entries reach the file even if release is never called.
			writer.write(getCurTime() + "  " + msg + "\n");
			writer.flush();
		}catch(Exception e){
		}
	}
	
	public static final String getCurTime(){
		StringBuffer sb = new StringBuffer();
		// Time.month is zero-based, hence the +1. Fields are unpadded, so 7 March 09:05:02 prints
		// as "3-7:9:5:2".
		Time time = new Time("GMT+8");
		time.setToNow();
		sb.append((time.month + 1) + "-");
		sb.append(time.monthDay + ":");
		sb.append(time.hour + ":");
		sb.append(time.minute + ":");
		sb.append(time.second);
		
		return sb.toString();
	}
	
	public static double usedMem(){
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		// Heap in use, in kilobytes: (total - free) / 1024.
		double kbytes = (total - free)*1.0/1024;
		return kbytes;
	}
	
	public static void printMem(String tag){
		String otag = "memUsed:" + usedMem() + " " + tag;
		L.E(otag);
	}
}
