package unnamed;

import com.sc.mobile.app.SocioCell;

/**
 * Hands a URL to the platform (browser, dialer, ...) off the calling thread, as smp.system(url)
 * asks.
 */
public final class PlatformLauncher extends Thread {
	private SocioCell app;
	private ScriptObject arg;

	public PlatformLauncher(SocioCell app, ScriptObject arg) {
		this.app = app;
		this.arg = arg;
	}

	public final void run() {
		// platformRequest runs on this thread so the caller is not held. A failure is reported,
		// not thrown.
		try {
			app.platformRequest(arg.value().text);
		} catch (Exception e) {
			app.error("platform request", e);
		}
	}
}
