/*
 * Stand-in for the terminal's serial port library (the AS3911 reader behind it can't be had here),
 * with only the members that MainClass and CommandFun call. The reader's replies are the lines of
 * the file that system property standin.serial names, one frame a line in hex: each write makes
 * the next line's bytes readable, and read returns what is pending, 0 when nothing is.
 */
package com.device.serialport;

import java.io.ByteArrayOutputStream;

import standin.Lines;

public class SerialPort {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean open;

    public int openSerial(int baudRate, int mode) {
        open = true;
        return 0;
    }

    public int closeSerial() {
        open = false;
        pending.reset();
        return 0;
    }

    public synchronized int write(byte[] buffer, int length) {
        if (!open) {
            return -1;
        }
        byte[] line = Lines.next("standin.serial");
        if (line != null) {
            String hex = new String(line).replaceAll("\\s", "");
            for (int i = 0; i + 1 < hex.length(); i += 2) {
                pending.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
        }
        return length;
    }

    public synchronized int read(byte[] buffer) {
        byte[] bytes = pending.toByteArray();
        int n = Math.min(bytes.length, buffer.length);
        System.arraycopy(bytes, 0, buffer, 0, n);
        pending.reset();
        pending.write(bytes, n, bytes.length - n);
        return n;
    }
}
