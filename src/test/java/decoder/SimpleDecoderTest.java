/*
 * Exercises a SimpleDecoder subclass that copies byte 0 of each input into its output, covering
 * output order, skipping before the output start time, flush and decode errors. queue fills a free
 * input buffer and queues it. Output arrives after a delay, so awaitOutput and the other loops
 * poll for it. ByteOutput logs its value into the decoder's released list whenever it is handed
 * back, which shows the outputs the decoder dropped rather than returned.
 */
package decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleDecoderTest {

    /**
     * Lets the last test check by type that later calls rethrow the wrapped decode error.
     */
    private static final class TestException extends DecoderException {
        TestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Output carries the input's first byte; 99 makes decodeBuffer throw. */
    private static final class ByteDecoder extends SimpleDecoder {
        /**
         * Holds the value each output buffer had when it was released, in release order;
         * releaseBuffer adds to it under the list's own lock.
         */
        final List<Integer> released = new ArrayList<>();

        ByteDecoder() {
            // Three input and three output buffers; the flush test expects all three inputs back
            // in the pool afterwards.
            super(new InputBuffer[3], new ByteOutput[3]);
        }

        @Override
        public InputBuffer createInputBuffer() {
            return new InputBuffer(4);
        }

        @Override
        public OutputBuffer createOutputBuffer() {
            return new ByteOutput(this);
        }

        @Override
        public DecoderException createUnexpectedDecodeException(Throwable cause) {
            return new TestException("Unexpected decode error", cause);
        }

        @Override
        public DecoderException decodeBuffer(InputBuffer inputBuffer, OutputBuffer outputBuffer, boolean reset) {
            // The absolute read at index 0 ignores the buffer position, and the byte is
            // sign-extended, so a queued value of 200 would come back as -56.
            int value = inputBuffer.data.get(0);
            if (value == 99) {
                // Thrown rather than returned; the error test expects it as the cause of the
                // DecoderException the caller sees.
                throw new IllegalStateException("corrupt sample");
            }
            ((ByteOutput) outputBuffer).value = value;
            return null;
        }
    }

    private static final class ByteOutput extends OutputBuffer {
        final ByteDecoder owner;
        int value;

        ByteOutput(ByteDecoder owner) {
            this.owner = owner;
        }

        @Override
        public void resetBuffer() {
            clear();
            timeUs = 0;
            shouldSkip = false;
            // -1 marks a reset buffer that holds no decoded value yet.
            value = -1;
        }

        @Override
        public void releaseBuffer() {
            synchronized (owner.released) {
                owner.released.add(value);
            }
            // Records the value first, then hands the buffer back to the decoder for reuse.
            owner.releaseOutputBuffer(this);
        }
    }

    private ByteDecoder decoder;

    @After
    public void release() {
        if (decoder != null) {
            // JUnit makes a fresh instance per test, so this is null only if the test stopped
            // before creating its decoder.
            decoder.release();
        }
    }

    private void queue(int value, long timeUs) throws DecoderException {
        InputBuffer input = (InputBuffer) decoder.dequeueInputBuffer();
        assertNotNull(input);
        input.data.put(0, (byte) value);
        input.timeUs = timeUs;
        decoder.queueInputBuffer(input);
    }

    private boolean hasQueuedOutput() {
        synchronized (decoder.lock) {
            return !decoder.queuedOutputBuffers.isEmpty();
        }
    }

    private ByteOutput awaitOutput() throws Exception {
        // 200 tries of 10 ms give about two seconds before failing.
        for (int i = 0; i < 200; i++) {
            ByteOutput output = (ByteOutput) decoder.dequeueOutputBuffer();
            if (output != null) {
                return output;
            }
            Thread.sleep(10);
        }
        fail("no output");
        // Unreachable, because fail throws, but the method still needs a return.
        return null;
    }

    @Test
    public void decodesInOrderAndSkipsBuffersBeforeStartTime() throws Exception {
        decoder = new ByteDecoder();
        // Inputs are at 1000, 2000 and 3000. Only 1000 is before 2000, so it is decoded but
        // released, and the buffer at 2000 is the first output.
        decoder.setOutputStartTimeUs(2000);
        queue(1, 1000);
        queue(2, 2000);
        queue(3, 3000);

        ByteOutput first = awaitOutput();
        assertEquals(2, first.value);
        assertEquals(2000, first.timeUs);
        assertEquals(3, awaitOutput().value);
        // The buffer before the start time was decoded but released, not output.
        assertEquals(List.of(1), decoder.released);
        first.releaseBuffer();
    }

    @Test
    public void flushReleasesQueuedOutputAndReturnsInputs() throws Exception {
        decoder = new ByteDecoder();
        queue(5, 0);
        // Waits until the decoded output is queued, so that flush has an output to release.
        for (int i = 0; i < 200 && !hasQueuedOutput(); i++) {
            Thread.sleep(10);
        }
        // Held without queueing across flush; the test expects flush to take it back, so three
        // inputs are free and this one is handed out next.
        InputBuffer pending = (InputBuffer) decoder.dequeueInputBuffer();
        decoder.flush();
        assertEquals(List.of(5), decoder.released);
        assertNull(decoder.dequeueOutputBuffer());
        assertEquals(3, decoder.availableInputBufferCount);
        assertSame(pending, decoder.dequeueInputBuffer());
    }

    @Test
    public void decodeErrorIsRethrownToCaller() throws Exception {
        decoder = new ByteDecoder();
        queue(99, 0);
        DecoderException error = null;
        for (int i = 0; i < 200 && error == null; i++) {
            try {
                // Throws once the decode error has been recorded; the sleep runs only after a call
                // that did not throw.
                decoder.dequeueOutputBuffer();
                Thread.sleep(10);
            } catch (DecoderException e) {
                error = e;
            }
        }
        assertEquals("corrupt sample", error.getCause().getMessage());
        // The error persists: a later input request throws it too, as the TestException built by
        // createUnexpectedDecodeException.
        assertThrows(TestException.class, () -> decoder.dequeueInputBuffer());
    }
}
