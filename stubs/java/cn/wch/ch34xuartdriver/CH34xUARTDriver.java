// Stand-in for cn.wch.ch34xuartdriver.CH34xUARTDriver (WCH CH34x USB-serial driver). Nothing in the
// app constructs it (CardUsbUtil2 is handed one), so its constructor takes the device path the USB
// adapter shows up as and opens it as file streams.
package cn.wch.ch34xuartdriver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CH34xUARTDriver {

    private FileInputStream in;
    private FileOutputStream out;

    /** The device stays unconnected when the path cannot be opened. */
    public CH34xUARTDriver(String path) {
        try {
            in = new FileInputStream(path);
            out = new FileOutputStream(path);
        } catch (IOException e) {
            in = null;
            out = null;
        }
    }

    public boolean isConnected() {
        return in != null && out != null;
    }

    /** Returns the bytes written, -1 on failure. */
    public int WriteData(byte[] buf, int length) {
        try {
            out.write(buf, 0, length);
            out.flush();
            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Returns what is pending (up to length bytes), 0 when nothing is, -1 on failure. */
    public int ReadData(byte[] data, int length) {
        try {
            int n = Math.min(in.available(), length);
            return n > 0 ? in.read(data, 0, n) : 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
