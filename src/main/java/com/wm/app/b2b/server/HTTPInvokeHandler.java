package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Config;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Refreshes namespace nodes from their package folders while the server runs, so that node files
 * brought in by a git pull take effect on the next request without a package reload.
 */
public class HTTPInvokeHandler {

    /** Setting watt.server.rad.updateFromGit (default false): reload a RAD before each request. */
    public static boolean updateFromGitForILive = Boolean.parseBoolean(Config.getProperty("false", "watt.server.rad.updateFromGit"));

    /**
     * Reloads the node from its node.ndf in the given package, or, when pkg is null, in the package
     * that holds the node now. A node that is neither known nor given a package fails with
     * FileNotFoundException.
     */
    public void updateFromGit(ProtocolState state, com.wm.app.b2b.server.Package pkg, NSName name)
            throws UnknownServiceException, IOException {
        Namespace ns = Namespace.current();
        if (pkg == null) {
            NSNode node = ns.getNode(name);
            if (node == null)
                throw new FileNotFoundException("No node " + name.getFullName() + " to reload");
            pkg = node.getPackage();
        }
        ns.loadNode(pkg, name);
    }
}
