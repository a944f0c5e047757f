/*
 * Runs shell commands, either directly or by feeding lines to an su process, and returns what they
 * print to standard output. Each runner starts drain to read standard error on a background
 * thread. It then reads standard output to end of stream on the calling thread and only then waits
 * for the process to exit. Both runners destroy the process at the end.
 */
package com.rennotec.lyz.virus.app.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShellUtil {

    private static String TAG = ShellUtil.class.getName();

    /**
     * Returns "false" when the command fails, which cannot be told apart from a command that
     * prints "false". Only standard output is returned; standard error is read and dropped.
     */
    public static String runCommand(String command) {
        String str = "false";
        Process process = null;

        try {
            // exec(String) splits the command on whitespace and starts it without a shell. Pipes,
            // quotes and redirection are therefore passed through as literal arguments.
            process = Runtime.getRuntime().exec(command);
            // 先读完输出再等待退出，管道写满时子进程才不会卡住
            drain(process.getErrorStream());
            str = inputStreamToString(process.getInputStream());
            // The exit value is not used, so a command that exits nonzero still returns whatever
            // it printed.
            process.waitFor();
            Log.e(TAG, str);
        } catch (Exception e) {
            // At this point str is still "false" unless standard output was already read. Only
            // waitFor can throw after that read.
            return str;
        } finally {
            try {
                // If exec threw, process is null. The resulting NullPointerException is swallowed
                // by the empty catch.
                process.destroy();
            } catch (Exception e) {
            }

        }
        return str;
    }

    public static String runRootCmd(String commands) {
        return runRootCmd(commands, ";");
    }


    public static String runRootCmd(String commands, String separator) {
        String str = "false";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            OutputStream os = process.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            String script = "";
            // split takes a regular expression. A separator such as "|" or "." would be read as
            // regex syntax rather than as literal text.
            String[] strCommand = commands.split(separator);
            // one command per line for the su shell
            for (int i = 0; i < strCommand.length; i++) {
                // For example, "a;b" becomes "a\nb\n".
                script = script + strCommand[i] + "\n";
            }
            dos.writeBytes(script);
            dos.flush();
            // The exit line ends the su shell, which closes its standard output. Without it, the
            // read below would block forever.
            dos.writeBytes("exit\n");
            dos.flush();
            drain(process.getErrorStream());
            str = inputStreamToString(process.getInputStream());
            process.waitFor();
            Log.i(TAG, script);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            Log.i(TAG, str);
            try {
                process.destroy();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return str;
    }


    /**
     * 在后台线程读掉标准错误，免得它写满管道
     */
    private static void drain(final InputStream errorStream) {
        // Whatever the thread reads is discarded. It only keeps the error pipe from filling up.
        new Thread(() -> {
            try {
                inputStreamToString(errorStream);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }).start();
    }

    private static String inputStreamToString(InputStream inputStream)
            throws IOException {
        // The whole output is decoded once, with the platform default charset.
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            // read blocks until data arrives and returns -1 only at end of stream, which ends the
            // loop.
            int i = inputStream.read(buffer);
            if (i == -1)
                break;
            output.write(buffer, 0, i);
        }
        return output.toString();
    }

}
