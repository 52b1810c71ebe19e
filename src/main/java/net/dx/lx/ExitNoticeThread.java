/*
 * Worker thread that shows a short toast on its own message loop.
 */
package net.dx.lx;

import android.os.Looper;
import android.widget.Toast;

class ExitNoticeThread extends Thread {
    final AppModules app;

	ExitNoticeThread(AppModules app) {
        this.app = app;
    }

    @Override
	public void run() {
		// Gives this thread a looper so the Toast can be made; loop() then keeps the thread alive.
		Looper.prepare();
		Toast.makeText(app.context, "程序开个小差，即将离开！", Toast.LENGTH_SHORT).show();
		Looper.loop();
	}
}
