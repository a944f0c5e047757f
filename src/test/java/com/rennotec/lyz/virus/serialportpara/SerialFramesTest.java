package com.rennotec.lyz.virus.serialportpara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.rennotec.lyz.virus.testsupport.Pty;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frames written by SerialPortUtils / TXSerialPortUtils and parsed on receive. */
@RunWith(RobolectricTestRunner.class)
public class SerialFramesTest {

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    @Test
    public void framesOutAndIn() throws Exception {
        try (Pty gate = new Pty(); Pty sensor = new Pty()) {
            TXSerialPortUtils tx = new TXSerialPortUtils(gate.appPath(), 9600);
            tx.openSerialPort();
            BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(4);
            tx.setReceiveListener((buffer, size) -> frames.add(buffer));
            // open the door: 0a 02, address 8 (low, high), door 0, Modbus CRC 0x7B3C low first, 0x40
            tx.sendData(0x0A, 0x02, 0x08, 0x00);
            assertArrayEquals(bytes(0x0A, 0x02, 0x08, 0x00, 0x00, 0x3C, 0x7B, 0x40), gate.read(8, 2000));
            tx.sendData(0x0A, 0x03, 0x08, 0x01);
            assertArrayEquals(bytes(0x0A, 0x03, 0x08, 0x00, 0x01, 0xFC, 0x47, 0x40), gate.read(8, 2000));
            // a report is delivered whole once its length field (bytes 2-3) matches
            byte[] report = bytes(0x0B, 0x05, 0x08, 0x00, 0x02, 0x11, 0x22, 0x40);
            gate.out().write(report);
            assertArrayEquals(report, frames.poll(3, TimeUnit.SECONDS));
            // a frame whose length field does not match what came is dropped, the next one still comes
            gate.out().write(bytes(0x0B, 0x05, 0x08, 0x00, 0x02, 0x11, 0x22, 0x33, 0x40));
            Thread.sleep(400);
            gate.out().write(report);
            assertArrayEquals(report, frames.poll(3, TimeUnit.SECONDS));

            SerialPortUtils temp = new SerialPortUtils(sensor.appPath(), 9600);
            temp.openSerialPort();
            BlockingQueue<Float> values = new ArrayBlockingQueue<>(4);
            temp.setReceiveListener((data, size) -> values.add(data));
            // c = 300 goes out as 2C 01; CRC 0x2098
            temp.sendData(1, 2, 300, 3);
            assertArrayEquals(bytes(0x01, 0x02, 0x2C, 0x01, 0x03, 0x98, 0x20, 0x40), sensor.read(8, 2000));
            temp.sendDataHex(bytes(0xA5, 0x55, 0x01, 0xFB));
            assertArrayEquals(bytes(0xA5, 0x55, 0x01, 0xFB), sensor.read(4, 2000));
            temp.sendSerialPort("ab");
            assertEquals("ab;\n", new String(sensor.read(4, 2000), StandardCharsets.US_ASCII));
            // a temperature frame split over two reads is joined; the next frame in the same read is taken too
            sensor.out().write(bytes(0xA5, 0x55, 0x10, 0x0E, 0, 0));
            Thread.sleep(400);
            sensor.out().write(bytes(0, 0xA5, 0x55, 0x6E, 0x0E, 0, 0, 0));
            assertEquals(36.0f, values.poll(3, TimeUnit.SECONDS), 0.001f);
            assertEquals(36.94f, values.poll(3, TimeUnit.SECONDS), 0.001f);
            assertNull(values.poll(300, TimeUnit.MILLISECONDS));
            // length fields: low byte first, bytes of 0x80 and above unsigned
            assertEquals(0x0190, TXSerialPortUtils.getLength(bytes(0x90, 0x01)));
            assertEquals(0x80F0, SerialPortUtils.getLength(bytes(0xF0, 0x80)));

            tx.closeSerialPort();
            temp.closeSerialPort();
        }
    }

    @Test
    public void missingDeviceIsNotOpened() {
        SerialPortUtils temp = new SerialPortUtils("/nonexistent/tty", 9600);
        assertNull(temp.openSerialPort());
        assertFalse(temp.serialPortStatus);
        // writing to a port that did not open is swallowed
        temp.sendData(1, 2, 3, 4);
        TXSerialPortUtils tx = new TXSerialPortUtils("/nonexistent/tty", 9600);
        assertNull(tx.openSerialPort());
        assertFalse(tx.serialPortStatus);
        tx.sendData(0x0A, 0x02, 0x08, 0x00);
    }
}
