// Stand-in for Stericson's RootShell (not served by any registry here). It stands for a rooted phone's
// shell over the folder named by the system property rootshell.root, which holds that phone's files
// (paths are taken inside it) and its properties (the file "properties" in it, one name=value a line).
// Without the property, root is refused as on a phone without root.
package com.stericson.RootShell;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootShell {

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        String folder = System.getProperty("rootshell.root");
        if (root && folder == null) {
            throw new RootDeniedException("Root Access Denied");
        }
        return new Shell(folder);
    }
}
