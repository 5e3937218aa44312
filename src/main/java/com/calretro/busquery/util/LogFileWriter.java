package com.calretro.busquery.util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug log file (ReadBusInfoDB, when Config.bDEBUG). Errors are ignored: logging never stops
 * the caller.
 */
public class LogFileWriter {
	private String path;

	public LogFileWriter(String path) {
		this.path = path;
	}

	/**
	 * Writes one line: overwrite starts the file anew, else the line is appended; timeStamp puts
	 * the time before it.
	 */
	public synchronized void write(boolean overwrite, boolean timeStamp, String data) {
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(path, !overwrite), "UTF-8");
			if (timeStamp) {
				w.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()) + " ");
			}
			w.write(data + "\n");
			w.close();
		} catch (Exception e) {
		}
	}
}
