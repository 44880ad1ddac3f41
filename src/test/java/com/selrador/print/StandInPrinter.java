/*
 * Bytes the printer process receives are appended to a log file; take() hands out each stretch
 * once by remembering how far it has read.
 */
package com.selrador.print;

import com.selrador.print.jx.impl.PrintImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Runs the stand-in printer (stubs/printer.py), points the port setting at it and reads what it received. */
class StandInPrinter implements AutoCloseable {
    final File port;
    final File log;
    private final Process mProcess;
    private int mTaken;

    StandInPrinter(File dir, String... mode) throws Exception {
        port = new File(dir, "ttyPrinter");
        log = new File(dir, "printer.bin");
        // An empty fifth argument selects the default mode.
        String[] command = {"python3", "stubs/printer.py", port.getPath(), log.getPath(), mode.length > 0 ? mode[0] : ""};
        mProcess = new ProcessBuilder(command).inheritIO().start();
        // Waits up to 100 × 50 ms = 5 s for the port to appear, then goes on regardless.
        for (int i = 0; i < 100 && !port.exists(); i++) {
            Thread.sleep(50);
        }
        // Bytes already in the log from an earlier run are skipped.
        mTaken = (int) log.length();
        System.setProperty(PrintImpl.PORT_SETTING, port.getPath());
    }

    /** Waits until no more bytes come, then answers those received since the last call. */
    byte[] take() throws Exception {
        long size;
        do {
            size = log.length();
            Thread.sleep(150);
        } while (size != log.length());
        byte[] all = Files.readAllBytes(log.toPath());
        byte[] taken = Arrays.copyOfRange(all, mTaken, all.length);
        mTaken = all.length;
        return taken;
    }

    @Override
    public void close() {
        mProcess.destroy();
    }
}
