package com.rennotec.lyz.virus.app.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: ShellUtil runs a command, and a ';'-separated list through su (present on this machine). */
@RunWith(RobolectricTestRunner.class)
public class ShellUtilTest {

    @Test
    public void runsCommandsAndRootLists() {
        assertEquals("hello\n", ShellUtil.runCommand("echo hello"));
        // each part becomes one line of the su shell
        assertEquals("a\nb\n", ShellUtil.runRootCmd("echo a;echo b"));
        assertEquals("x\ny\n", ShellUtil.runRootCmd("echo x|echo y", "\\|"));
        // a command that cannot be started gives "false"
        assertEquals("false", ShellUtil.runCommand("/nonexistent/cmd"));
    }
}
