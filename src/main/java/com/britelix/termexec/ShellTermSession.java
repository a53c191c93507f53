/*
 * Starts one shell process at construction, trying an absolute path first and then a bare name
 * that ProcessBuilder resolves, and keeps its stdin for exec to write command lines to. A daemon
 * thread reads and drops the merged stdout and stderr so the shell does not stall on a full output
 * pipe. exec and finish are synchronized on the instance. After finish, or after a failed write,
 * mInput is null and exec returns without writing.
 */
package com.britelix.termexec;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One long-lived shell whose commands are written to its stdin; their output is discarded.
 * If no shell can be started, every call does nothing.
 */
public class ShellTermSession {

    private Process mProcess;
    private OutputStream mInput;

    public ShellTermSession(Context ctx) {
        // If the absolute path fails to start, the bare "sh" is tried next.
        mProcess = start("/system/bin/sh");
        if (mProcess == null) {
            mProcess = start("sh");
        }
        if (mProcess != null) {
            mInput = mProcess.getOutputStream();
            final InputStream output = mProcess.getInputStream();
            Thread drain = new Thread("ShellTermSession") {
                @Override
                public void run() {
                    byte[] buf = new byte[4096];
                    try {
                        // read returns -1 once the shell exits and its output closes, which ends
                        // the loop and the thread.
                        while (output.read(buf) >= 0) {
                            // discard
                        }
                    } catch (IOException e) {
                        // shell gone
                    }
                }
            };
            // As a daemon thread it does not keep the process alive after the app's other threads
            // end.
            drain.setDaemon(true);
            drain.start();
        }
    }

    private static Process start(String shell) {
        try {
            // Merging stderr into stdout lets the single drain thread empty both streams.
            return new ProcessBuilder(shell).redirectErrorStream(true).start();
        } catch (Exception e) {
            return null;
        }
    }

    /** Sends one command line; returns at once. */
    public synchronized void exec(String command) {
        if (mInput == null) {
            return;
        }
        try {
            // The appended newline makes the shell run the line, and flush pushes it out of any
            // buffer at once.
            mInput.write((command + "\n").getBytes("UTF-8"));
            mInput.flush();
        } catch (IOException e) {
            // A failed write is treated as a dead shell, so every later exec call returns without
            // writing.
            mInput = null;
        }
    }

    public synchronized void finish() {
        if (mInput != null) {
            try {
                // Closing stdin gives the shell end of input before destroy stops the process.
                mInput.close();
            } catch (IOException e) {
                // already closed
            }
            mInput = null;
        }
        if (mProcess != null) {
            mProcess.destroy();
            mProcess = null;
        }
    }
}
