package com.rennotec.lyz.virus.app.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ShellUtil runs a command, and a ';'-separated list through su (present on this machine). */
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

    @Test(timeout = 10000)
    public void outputLargerThanThePipeComesBackWhole() {
        // about 170 KB, more than a pipe holds, on standard output and on standard error
        String numbers = ShellUtil.runCommand("seq 30000");
        assertEquals(30000, numbers.split("\n").length);
        assertEquals("30000\n", numbers.substring(numbers.length() - 6));
        assertEquals("done\n", ShellUtil.runRootCmd("seq 30000 1>&2;echo done"));
    }
}
