package com.fenbetec;

import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The HTTP log: the requests the app made and the answers it got, one {@link RequestLog} entry
 * after another in a file of the app's private storage, read back by the log viewer. A log grown
 * past MAX_BYTES starts again with the next entry.
 */
public class HttpLogHelper {
	static final long MAX_BYTES = 512 * 1024;
	private static HttpLogHelper instance;

	public static synchronized HttpLogHelper getInstance() {
		if (instance == null) instance = new HttpLogHelper();
		return instance;
	}

	private File logFile() {
		return new File(ScanBizCardApplication.getInstance().getFilesDir(), "http_log.txt");
	}

	public synchronized void writeLogs(RequestLog log) {
		File file = logFile();
		try (OutputStream out = new FileOutputStream(file, file.length() < MAX_BYTES)) {
			out.write((log + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			SBCLog.e("Could not write the HTTP log", e);
		}
	}

	/** The whole log, oldest entry first; "" when nothing was logged. */
	public synchronized String readLogs() {
		File file = logFile();
		try {
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			SBCLog.e("Could not read the HTTP log", e);
			return "";
		}
	}
}
