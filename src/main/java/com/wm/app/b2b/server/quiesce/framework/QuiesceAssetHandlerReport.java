package com.wm.app.b2b.server.quiesce.framework;

/**
 * The outcome of quiescing or resuming one kind of asset. Connection aliases do not support
 * quiescing yet and report none.
 */
public class QuiesceAssetHandlerReport {
}
