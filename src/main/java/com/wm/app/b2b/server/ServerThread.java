package com.wm.app.b2b.server;

/**
 * A thread of the server; it carries the InvokeState of the work it runs.
 */
public class ServerThread extends Thread {
	private InvokeState invokeState;

	public ServerThread(Runnable target) {
		super(target);
	}

	/** Makes the state the current one of this thread. */
	public void setInvokeState(InvokeState state) {
		invokeState = state;
	}

	public InvokeState getInvokeState() {
		return invokeState;
	}
}
