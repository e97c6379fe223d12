package decoder;

import androidx.media3.common.C;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;

/**
 * Decoder that runs decoding on a dedicated thread, moving buffers between pools of available
 * and queued input and output buffers.
 */
public abstract class SimpleDecoder implements Decoder {

    public final InputBuffer[] availableInputBuffers;
    public final OutputBuffer[] availableOutputBuffers;
    public final Object lock;

    public int availableInputBufferCount;
    public int availableOutputBufferCount;

    public final ArrayDeque queuedInputBuffers;
    public final ArrayDeque queuedOutputBuffers;

    public final DecodeThread decodeThread;

    /** Input buffer that has been dequeued but not yet queued. */
    public InputBuffer currentInputBuffer;

    public DecoderException exception;
    public boolean flushed;
    public boolean released;
    /** Buffers with an earlier timestamp are skipped; -9223372036854775807L when unset. */
    public long outputStartTimeUs;

    /**
     * @param inputBuffers The input buffers that will be made available
     *     via {@link #dequeueInputBuffer()}.
     * @param outputBuffers The output buffers that will be made
     *     available via {@link #dequeueOutputBuffer()}.
     */
    public SimpleDecoder(InputBuffer[] inputBuffers, OutputBuffer[] outputBuffers) {
        lock = new Object();
        // Start time is unset.
        outputStartTimeUs = -9223372036854775807L;
        queuedInputBuffers = new ArrayDeque<>();
        queuedOutputBuffers = new ArrayDeque<>();
        availableInputBuffers = inputBuffers;
        availableInputBufferCount = inputBuffers.length;
        for (int i = 0; i < availableInputBufferCount; i++) {
            availableInputBuffers[i] = createInputBuffer();
        }
        availableOutputBuffers = outputBuffers;
        availableOutputBufferCount = outputBuffers.length;
        for (int i = 0; i < availableOutputBufferCount; i++) {
            availableOutputBuffers[i] = createOutputBuffer();
        }
        decodeThread = new DecodeThread(this);
        decodeThread.start();
    }

    /**
     * Sets the output start time.
     * Buffers in the queue that have timestamp less than outputStartTimeUs will be skipped.
     *
     * @param outputStartTimeUs the output start time.
     */
    @Override
    public final void setOutputStartTimeUs(long outputStartTimeUs) {
        synchronized (lock) {
            Preconditions.checkState(
                    availableInputBufferCount == availableInputBuffers.length || flushed);
            this.outputStartTimeUs = outputStartTimeUs;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws DecoderException If a problem has occurred with the decoder.
     */
    @Override
    public final Object dequeueInputBuffer() throws
            DecoderException {
        synchronized (lock) {
            if (exception != null) {
                throw exception;
            }
            // A previously dequeued input buffer must have been queued first.
            Preconditions.checkState(currentInputBuffer == null);
            InputBuffer inputBuffer;
            if (availableInputBufferCount == 0) {
                inputBuffer = null;
            } else {
                inputBuffer = availableInputBuffers[--availableInputBufferCount];
            }
            currentInputBuffer = inputBuffer;
            return inputBuffer;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws DecoderException If a problem has occurred with the decoder.
     */
    @Override
    public final void queueInputBuffer(InputBuffer inputBuffer) throws
            DecoderException {
        enqueueInputBuffer(inputBuffer);
    }

    /**
     * Queues the input buffer last returned by {@link #dequeueInputBuffer()} for decoding.
     *
     * @throws DecoderException If a problem has occurred with the decoder.
     */
    public final void enqueueInputBuffer(InputBuffer inputBuffer) throws
            DecoderException {
        synchronized (lock) {
            if (exception != null) {
                throw exception;
            }
            Preconditions.checkArgument(inputBuffer == currentInputBuffer);
            queuedInputBuffers.addLast(inputBuffer);
            if (!queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0) {
                lock.notify();
            }
            currentInputBuffer = null;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws DecoderException If a problem has occurred with the decoder.
     */
    @Override
    public final OutputBuffer dequeueOutputBuffer() throws
            DecoderException {
        synchronized (lock) {
            if (exception != null) {
                throw exception;
            }
            if (queuedOutputBuffers.isEmpty()) {
                return null;
            }
            return (OutputBuffer) queuedOutputBuffers.removeFirst();
        }
    }

    @Override
    public final void flush() {
        synchronized (lock) {
            flushed = true;
            if (currentInputBuffer != null) {
                // Return an input buffer that was dequeued but not queued.
                currentInputBuffer.clear();
                availableInputBuffers[availableInputBufferCount++] = currentInputBuffer;
                currentInputBuffer = null;
            }
            // Queued input buffers.
            while (!queuedInputBuffers.isEmpty()) {
                InputBuffer inputBuffer = (InputBuffer) queuedInputBuffers.removeFirst();
                inputBuffer.clear();
                availableInputBuffers[availableInputBufferCount++] = inputBuffer;
            }
            // Queued output buffers.
            while (!queuedOutputBuffers.isEmpty()) {
                ((OutputBuffer) queuedOutputBuffers.removeFirst()).releaseBuffer();
            }
        }
    }

    @Override
    public final void release() {
        synchronized (lock) {
            released = true;
            lock.notify();
        }
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // Restore the interrupt status.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates a new input buffer.
     *
     * @return A new input buffer.
     */
    public abstract InputBuffer createInputBuffer();

    /**
     * Creates a new output buffer.
     *
     * @return A new output buffer.
     */
    public abstract OutputBuffer createOutputBuffer();

    /**
     * Creates a new exception.
     *
     * @param cause The throwable raised while decoding.
     * @return The new exception.
     */
    public abstract DecoderException createUnexpectedDecodeException(Throwable cause);

    /**
     * Decodes the {@code inputBuffer} and stores any decoded output in {@code outputBuffer}.
     *
     * @param inputBuffer The input buffer to decode.
     * @param outputBuffer The output buffer to store decoded data.
     * @param reset {@code true} if the decoder was flushed since the last decode.
     * @return A decoder exception if an error occurred, or {@code null} if decoding was successful.
     */
    public abstract DecoderException decodeBuffer(
            InputBuffer inputBuffer, OutputBuffer outputBuffer, boolean reset);

    /**
     * Returns an output buffer to the pool of available output buffers.
     */
    public final void releaseOutputBuffer(OutputBuffer outputBuffer) {
        synchronized (lock) {
            outputBuffer.resetBuffer();
            availableOutputBuffers[availableOutputBufferCount++] = outputBuffer;
            if (!queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0) {
                lock.notify();
            }
        }
    }

    /**
     * Decodes one queued input buffer.
     *
     * @return {@code false} once the decoder is released or has failed, else {@code true}.
     */
    public final boolean decodeOutputBuffer() throws InterruptedException {
        InputBuffer inputBuffer;
        OutputBuffer outputBuffer;
        boolean resetDecoder;

        synchronized (lock) {
            // Wait until we have an input buffer to decode, and an output buffer to decode into.
            while (!released
                    && !(!queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0)) {
                lock.wait();
            }
            if (released) {
                return false;
            }

            inputBuffer = (InputBuffer) queuedInputBuffers.removeFirst();
            outputBuffer = availableOutputBuffers[--availableOutputBufferCount];
            resetDecoder = flushed;
            flushed = false;
        }

        // Flags 4 and 134217728 are carried over from the input to the output buffer.
        if (inputBuffer.isEndOfStream()) {
            outputBuffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
        } else {
            outputBuffer.timeUs = inputBuffer.timeUs;
            if (inputBuffer.isFirstSample()) {
                outputBuffer.addFlag(C.BUFFER_FLAG_FIRST_SAMPLE);
            }

            long bufferTimeUs = inputBuffer.timeUs;
            boolean bufferInRequestedRange = false;
            synchronized (lock) {
                if (outputStartTimeUs == -9223372036854775807L
                        || bufferTimeUs >= outputStartTimeUs) {
                    bufferInRequestedRange = true;
                }
            }
            if (!bufferInRequestedRange) {
                outputBuffer.shouldSkip = true;
            }
            DecoderException exception;
            try {
                exception = decodeBuffer(inputBuffer, outputBuffer, resetDecoder);
            } catch (RuntimeException e) {
                exception = createUnexpectedDecodeException(e);
            } catch (OutOfMemoryError e) {
                exception = createUnexpectedDecodeException(e);
            }
            if (exception != null) {
                synchronized (lock) {
                    this.exception = exception;
                }
                return false;
            }
        }
        synchronized (lock) {
            if (flushed) {
                outputBuffer.releaseBuffer();
            } else if (outputBuffer.shouldSkip) {
                outputBuffer.releaseBuffer();
            } else {
                queuedOutputBuffers.addLast(outputBuffer);
            }
            inputBuffer.clear();
            availableInputBuffers[availableInputBufferCount++] = inputBuffer;
        }
        return true;
    }
}
