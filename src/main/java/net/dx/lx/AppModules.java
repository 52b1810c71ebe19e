/*
 * Holds one instance that init binds to the Application. init keeps the context, puts itself in
 * front of the previous default uncaught-exception handler and sets up DownloadConfig with the
 * app's folder and package name.
 */
package net.dx.lx;

import android.app.Application;
import android.content.Context;

import net.dx.download.config.DownloadConfig;
import net.dx.lx.config.AppConfig;
import net.dx.utils.LogUtil;

/**
 * Starts the app's own libraries and catches what nothing else catches: an uncaught exception is
 * logged and the user told, before the platform's handler ends the process.
 */
public class AppModules implements Thread.UncaughtExceptionHandler {

	static final String TAG = AppModules.class.getSimpleName();

	private static final AppModules instance = new AppModules();

	public Context context;

	private Thread.UncaughtExceptionHandler defaultHandler;

	private AppModules() {
	}

	public static AppModules getInstance() {
		return instance;
	}

	public void init(Application app) {
		context = app;
		// Skipping when already installed keeps a second init from saving this instance as
		// defaultHandler, which would make uncaughtException call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		DownloadConfig.init(AppConfig.appDirName);
		DownloadConfig.setAppKey(app.getPackageName());
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.logException(ex);
		new ExitNoticeThread(this).start();
		try {
			// Leaves the notice on screen for a moment.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		// With no earlier handler the method just returns after the pause.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
