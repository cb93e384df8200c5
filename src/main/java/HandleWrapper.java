import java.awt.Component;

/*
 * Audio stream that forwards every call to a shared renderer together with its own handle.
 */
final class HandleWrapper extends AudioStream {

	/**
	 * This field is static, so each new wrapper replaces the renderer used by every instance.
	 */
	private static Renderer renderer;

	private int handle;

	final int getCapacity() {
		return renderer.getValue(112, handle);
	}

	final void pause(int frames) throws Exception {
		// Frame counts above 32768 are rejected before they reach the renderer.
		if (frames > 32768) {
			throw new IllegalArgumentException();
		}
		renderer.configure(-106, frames, handle);
	}

	final void reset() {
		renderer.setBounds(16818, handle);
	}

	final void tick() {
		renderer.setPalette(handle, output);
	}

	final void attach(Component c) throws Exception {
		renderer.attachCanvas(c, AudioState.stereo, 8134, MiscUtil.outputRate);
	}

	HandleWrapper(ArchiveLoader archive, int handle) {
		renderer = archive.getRenderer((byte) 47);
		this.handle = handle;
	}
}
