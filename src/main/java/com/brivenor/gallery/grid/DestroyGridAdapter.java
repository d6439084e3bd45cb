package com.brivenor.gallery.grid;

/**
 * Recycles the grid adapter bitmaps when run.
 */
public class DestroyGridAdapter implements Runnable {
	
	/**
	 * This may be null; run() then does nothing.
	 */
	private AbstractGridAdapter oldGridAdapter;

	/**
	 * Stores the GridAdapter to destroy it later.
	 * @param oldGridAdapter Grid adapter to destroy.
	 */
	public DestroyGridAdapter(AbstractGridAdapter oldGridAdapter) {
		this.oldGridAdapter = oldGridAdapter;
	}

	@Override
	public void run() {
		if (oldGridAdapter != null) {
			oldGridAdapter.destroy();
		}
	}
}
