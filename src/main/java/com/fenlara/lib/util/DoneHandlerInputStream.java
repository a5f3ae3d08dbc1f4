/*
 * Wraps a stream so that every read returns -1 once the wrapped stream has returned -1.
 */
package com.fenlara.lib.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Once the wrapped stream has reported its end, answers -1 without reading it again, so a finished
 * HTTP body is never read past its end.
 */
class DoneHandlerInputStream extends FilterInputStream {
    private boolean done;

    DoneHandlerInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        // After the first -1, done stays true and the inner stream is not read again. A read of 0
        // bytes gives 0 and leaves done unset.
        if (!done) {
            int result = super.read(buffer, offset, count);
            if (result != -1) {
                return result;
            }
        }
        done = true;
        return -1;
    }
}
