package com.rennotec.lyz.virus.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Plays the ID/IC card reader on the device end of a {@link Pty}, answering the frames that
 * CardProtUtil and CardUsbUtil2 send:
 * ID card (SAM) frames {@code AA AA AA 96 69 len(2, big endian) cmd para.. xor}: find 20 01,
 * select 20 02, read 30 10 (with the fingerprint when the card has one); status 00 00 9F/90, or 80 (checksum
 * 0x84) / 81 / 41 when no card is there;
 * RF/IC frames {@code 02 02 len(2, little endian) payload CRC16(low first)}: antenna 0C 01 x and
 * type 08 01 x answer {@code 00 20}, ID card UID 01 03 52, IC UID 12 02 52, key A check
 * 07 02 60 block key, block read 08 02 block, block write 09 02 block data; a frame with a wrong
 * CRC gets status 01. {@link #pace} makes it answer like a slow line, a piece at a time.
 */
public final class CardReader implements Closeable {

    /** The ID card on the reader (null: none): 256 bytes of UTF-16LE text, 1024 photo bytes. */
    private volatile byte[] idText;
    private volatile byte[] photo;
    private volatile byte[] fingerprint;
    /** Replies go out in pieces of this many bytes, pause ms apart (0: whole). */
    private volatile int piece, pause;
    /** UID of the ID card chip. */
    private final byte[] idUid = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    /** The IC (Mifare-like) card: UID and 64 blocks, each fourth a key block (key A FFFFFFFFFFFF). */
    private final byte[] icUid = {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
    private final byte[][] blocks = new byte[64][16];

    private final InputStream in;
    private final OutputStream out;
    private final Thread thread;
    private volatile boolean running = true;
    private int authSector = -1;

    public CardReader(Pty pty) {
        in = pty.in();
        out = pty.out();
        for (int b = 3; b < 64; b += 4) {
            blocks[b] = new byte[]{-1, -1, -1, -1, -1, -1, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1};
        }
        thread = new Thread(this::serve, "card-reader");
        thread.setDaemon(true);
        thread.start();
    }

    /** Puts an ID card on the reader; sex "1" is 男, nation a GB 3304 code such as "01". */
    public void putIdCard(String name, String sex, String nation, String birth, String address, String number,
                          String office, String from, String to, byte[] photo) {
        String text = pad(name, 15) + pad(sex, 1) + pad(nation, 2) + pad(birth, 8) + pad(address, 35)
                + pad(number, 18) + pad(office, 15) + pad(from, 8) + pad(to, 8) + pad("", 18);
        this.photo = photo;
        this.idText = text.getBytes(StandardCharsets.UTF_16LE);
    }

    /** 1024 fingerprint bytes on the card on the reader. */
    public void putFingerprint(byte[] fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void pace(int piece, int pause) {
        this.piece = piece;
        this.pause = pause;
    }

    public void removeIdCard() {
        idText = null;
    }

    private static String pad(String s, int n) {
        return String.format("%-" + n + "s", s);
    }

    private void serve() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try {
            while (running) {
                int n = in.available();
                if (n == 0) {
                    Thread.sleep(2);
                    continue;
                }
                n = in.read(chunk, 0, Math.min(n, chunk.length));
                pending.write(chunk, 0, n);
                byte[] buf = pending.toByteArray();
                int used = 0;
                while (true) {
                    int len = frameLength(buf, used);
                    if (len < 0) {
                        used++;
                    } else if (len == 0 || used + len > buf.length) {
                        break;
                    } else {
                        answer(Arrays.copyOfRange(buf, used, used + len));
                        used += len;
                    }
                }
                pending.reset();
                pending.write(buf, used, buf.length - used);
            }
        } catch (IOException | InterruptedException e) {
            // the pty went away
        }
    }

    /** Length of the frame starting at i, 0 when more bytes are needed, -1 when no frame starts there. */
    private static int frameLength(byte[] b, int i) {
        int have = b.length - i;
        if (have < 2) {
            return have == 0 || b[i] == (byte) 0xAA || b[i] == 0x02 ? 0 : -1;
        }
        if (b[i] == (byte) 0xAA) {
            if (have < 7) {
                return 0;
            }
            if (b[i + 1] != (byte) 0xAA || b[i + 2] != (byte) 0xAA || b[i + 3] != (byte) 0x96 || b[i + 4] != 0x69) {
                return -1;
            }
            return 7 + ((b[i + 5] & 0xFF) << 8 | b[i + 6] & 0xFF);
        }
        if (b[i] == 0x02 && b[i + 1] == 0x02) {
            return have < 4 ? 0 : 4 + (b[i + 2] & 0xFF | (b[i + 3] & 0xFF) << 8) + 2;
        }
        return -1;
    }

    private void answer(byte[] f) throws IOException, InterruptedException {
        byte[] r = f[0] == (byte) 0xAA ? answerId(f) : answerRf(f);
        for (int i = 0; i < r.length; i += piece > 0 ? piece : r.length) {
            if (i > 0) {
                Thread.sleep(pause);
            }
            out.write(r, i, Math.min(r.length - i, piece > 0 ? piece : r.length));
            out.flush();
        }
    }

    // ---- ID card (SAM) ----

    private byte[] answerId(byte[] f) {
        byte x = 0;
        for (int i = 5; i < f.length - 1; i++) {
            x ^= f[i];
        }
        if (x != f[f.length - 1]) {
            return samFrame(0x10);
        }
        int cmd = (f[7] & 0xFF) << 8 | f[8] & 0xFF;
        byte[] text = idText;
        switch (cmd) {
            case 0x2001:
                return text == null ? samFrame(0x80) : samFrame(0x9F, 0, 0, 0, 0);
            case 0x2002:
                return text == null ? samFrame(0x81) : samFrame(0x90, 0, 0, 0, 0, 0, 0, 0, 0);
            case 0x3010:
                if (text == null) {
                    return samFrame(0x41);
                }
                // text length 256, photo length 1024, fingerprint length 1024 or 0, text, photo, fingerprint
                byte[] fp = fingerprint;
                byte[] d = new byte[6 + 256 + 1024 + (fp == null ? 0 : 1024)];
                d[0] = 0x01;
                d[2] = 0x04;
                System.arraycopy(text, 0, d, 6, 256);
                System.arraycopy(photo, 0, d, 262, 1024);
                if (fp != null) {
                    d[4] = 0x04;
                    System.arraycopy(fp, 0, d, 1286, 1024);
                }
                return samFrame(0x90, d);
            default:
                return samFrame(0x21);
        }
    }

    private static byte[] samFrame(int sw3, int... data) {
        byte[] d = new byte[data.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) data[i];
        }
        return samFrame(sw3, d);
    }

    /** AA AA AA 96 69, length, 00 00 sw3, data, xor of length..data. */
    private static byte[] samFrame(int sw3, byte[] data) {
        int len = 3 + data.length + 1;
        byte[] r = new byte[7 + len];
        r[0] = r[1] = r[2] = (byte) 0xAA;
        r[3] = (byte) 0x96;
        r[4] = 0x69;
        r[5] = (byte) (len >> 8);
        r[6] = (byte) len;
        r[9] = (byte) sw3;
        System.arraycopy(data, 0, r, 10, data.length);
        byte x = 0;
        for (int i = 5; i < r.length - 1; i++) {
            x ^= r[i];
        }
        r[r.length - 1] = x;
        return r;
    }

    // ---- RF / IC card ----

    private byte[] answerRf(byte[] f) {
        int crc = crc16(f, 2, f.length - 2);
        if ((f[f.length - 2] & 0xFF | (f[f.length - 1] & 0xFF) << 8) != crc) {
            return rfFrame(0x01);
        }
        int cmd = (f[4] & 0xFF) << 8 | f[5] & 0xFF;
        int block = f.length > 8 ? f[6] & 0xFF : -1;
        switch (cmd) {
            case 0x0C01: // 天线
            case 0x0801: // 卡类型
                return rfFrame(0x00, 0x20);
            case 0x0103: // 身份证 UID
                if (idText == null) {
                    return rfFrame(0x01);
                }
                byte[] uid = new byte[11];
                System.arraycopy(idUid, 0, uid, 1, 8);
                uid[9] = (byte) 0x90;
                return rfFrame(uid);
            case 0x1202: // IC 卡 UID
                byte[] r = new byte[3 + icUid.length];
                r[1] = 0x08;
                r[2] = (byte) icUid.length;
                System.arraycopy(icUid, 0, r, 3, icUid.length);
                return rfFrame(r);
            case 0x0702: // 验证 A 密钥
                authSector = -1;
                if (Arrays.equals(Arrays.copyOfRange(f, 8, 14), Arrays.copyOf(blocks[f[7] / 4 * 4 + 3], 6))) {
                    authSector = f[7] / 4;
                    return rfFrame(0x00);
                }
                return rfFrame(0x02);
            case 0x0802: // 读块
                if (block / 4 != authSector) {
                    return rfFrame(0x03);
                }
                byte[] data = new byte[17];
                System.arraycopy(blocks[block], 0, data, 1, 16);
                return rfFrame(data);
            case 0x0902: // 写块
                if (block / 4 != authSector) {
                    return rfFrame(0x03);
                }
                blocks[block] = Arrays.copyOfRange(f, 7, 23);
                return rfFrame(0x00);
            default:
                return rfFrame(0x01);
        }
    }

    private static byte[] rfFrame(int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) payload[i];
        }
        return rfFrame(p);
    }

    /** 02 02, payload length (low first), payload (status first), CRC16 of length..payload (low first). */
    private static byte[] rfFrame(byte[] payload) {
        byte[] r = new byte[4 + payload.length + 2];
        r[0] = r[1] = 0x02;
        r[2] = (byte) payload.length;
        r[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, r, 4, payload.length);
        int crc = crc16(r, 2, r.length - 2);
        r[r.length - 2] = (byte) crc;
        r[r.length - 1] = (byte) (crc >> 8);
        return r;
    }

    private static int crc16(byte[] b, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    @Override
    public void close() {
        running = false;
        try {
            thread.join(1000);
        } catch (InterruptedException ignored) {
        }
    }
}
