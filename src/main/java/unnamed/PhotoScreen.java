package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.OutputStream;

/**
 * Camera preview with Take Photo and Cancel. The snapshot is stored under a new push id and passed
 * to the listener; Cancel passes null.
 */
public final class PhotoScreen extends BaseScreen implements ContextRunnable {
	private ResourceListener listener;
	private CameraScreen camera;

	public PhotoScreen(ResourceListener listener) {
		this.listener = listener;
	}

	public final void build() {
		// active is false from build until reset sets it true again.
		active = false;
		camera = new CameraScreen("Photo", AppContext.formStyle);
		camera.addCommand(SocioCell.COMM_TAKE_PHOTO);
		camera.addCommand(SocioCell.COMM_CANCEL);
		camera.setCommandHandler(this);
		BaseScreen.activate(this);
	}

	public final void reset() {
		active = true;
		if (camera != null) {
			camera.release(true);
		}
		camera = null;
	}

	public final void commandAction(AppCommand command, Displayable2 displayable) {
		if (command == SocioCell.COMM_TAKE_PHOTO) {
			// The snapshot is taken and saved by run, on the view queue.
			show((ContextRunnable) this);
		} else if (command == SocioCell.COMM_CANCEL) {
			// The listener has to accept null here.
			listener.onResult(null);
		}
	}

	public final BaseScreen getView() {
		return this;
	}

	public final void run() {
		try {
			byte[] data = camera.takeSnapshot();
			Result file = SocioCell.get().mediaManager.openFile(OptionsManager.createPushId("photo"));
			OutputStream out = file.openOutputStream();
			out.write(data);
			out.flush();
			out.close();
			file.close();
			// The file is committed only after it has been written and closed.
			file.commit();
			// The photo is recorded under failedPost and failedType before the listener hears of
			// it. This only marks the options dirty and does not save them.
			SocioCell.get().optionsManager.setOption("failedPost", file.name);
			SocioCell.get().optionsManager.setOption("failedType", "photo");
			listener.onResult(file);
		} catch (Exception e) {
			// If the photo fails, the listener is never called.
			SocioCell.get().appManager.error("take photo", e);
		}
	}

	public final ContainerScreen createModel() {
		return camera;
	}
}
