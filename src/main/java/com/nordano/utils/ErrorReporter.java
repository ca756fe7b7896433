/*
 * Keeps a report of every uncaught exception as a text file in the app's files directory, then
 * passes the exception on to the handler it replaced, so a crash still ends the usual way. On a
 * later start, CheckErrorsAndSendMailIfUserApproves gathers those files, deletes them and offers
 * to mail their joined text. Init must run first, since it sets the directory, the package and
 * version lines, and the chain to the earlier handler.
 */
package com.nordano.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Writes a report file for every uncaught exception and offers to mail the reports on the next
 * start.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	private static final String REPORT_SUFFIX = ".stacktrace";
	private static final String DIALOG_TITLE = "Error report";
	private static final String DIALOG_MESSAGE = "The game crashed last time. Send the error report by mail?";
	private static final String YES = "Yes";
	private static final String NO = "No";
	private static final String MAIL_SUBJECT = "Smiley Pops error report";

	private static ErrorReporter instance;

	private Thread.UncaughtExceptionHandler previousHandler;
	private File filesDir;
	private String packageName = "";
	private String versionName = "";

	public static ErrorReporter getInstance() {
		if (instance == null)
			instance = new ErrorReporter();
		return instance;
	}

	/**
	 * Keeps where the reports go and installs this reporter as the default handler.
	 */
	public void Init(Context context) {
		filesDir = context.getFilesDir();
		packageName = context.getPackageName();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			// If the lookup fails, the version line of each report stays empty.
			versionName = pi.versionName;
		} catch (Exception e) {}
		// not twice, or the previous handler would be this one
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StringWriter stack = new StringWriter();
		e.printStackTrace(new PrintWriter(stack));
		String report = "Date: " + new Date() + "\n"
				+ "Package: " + packageName + "\n"
				+ "Version: " + versionName + "\n"
				+ "Android: " + Build.VERSION.RELEASE + "\n"
				+ "Model: " + Build.MODEL + "\n"
				+ "Thread: " + t.getName() + "\n\n"
				+ stack + "\n";
		// Each report gets its own file named from the current time in milliseconds, such as
		// stack-<millis>.stacktrace. A failed write is ignored so the exception still reaches the
		// earlier handler.
		try (FileWriter w = new FileWriter(new File(filesDir, "stack-" + System.currentTimeMillis() + REPORT_SUFFIX))) {
			w.write(report);
		} catch (Exception ignored) {}
		// The handler that was in place before Init gets the exception last, so the default crash
		// handling still happens.
		if (previousHandler != null)
			previousHandler.uncaughtException(t, e);
	}

	/**
	 * Reads and deletes the reports left by earlier crashes; if there were any, asks the user
	 * whether to send them by mail.
	 */
	public void CheckErrorsAndSendMailIfUserApproves(final Context context) {
		// Only the report files are picked, by their suffix. listFiles gives null when the
		// directory can't be listed, and that is treated as no reports.
		File[] files = context.getFilesDir().listFiles((dir, name) -> name.endsWith(REPORT_SUFFIX));
		if (files == null || files.length == 0)
			return;
		StringBuilder text = new StringBuilder();
		for (File f : files) {
			try {
				text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).append("\n");
			} catch (Exception e) {}
			// Each file is deleted even when it could not be read, so every report is offered once
			// and is gone even if the user answers No.
			f.delete();
		}
		final String reports = text.toString();
		new AlertDialog.Builder(context)
				.setTitle(DIALOG_TITLE)
				.setMessage(DIALOG_MESSAGE)
				.setPositiveButton(YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						// The type asks the chooser for mail apps, and the joined reports go in
						// the body.
						sendIntent.setType("message/rfc822");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, MAIL_SUBJECT);
						sendIntent.putExtra(Intent.EXTRA_TEXT, reports);
						context.startActivity(Intent.createChooser(sendIntent, "Send report"));
					}
				})
				.setNegativeButton(NO, null)
				.show();
	}
}
