package app.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.common.collect.ImmutableMap;
import com.google.firebase.inject.Provider;

import app.call.ArrayImmutableList;
import components.DeferredProvider;
import errors.StreamException;
import shared.Handle;
import streaming.PlaybackListener;
import streaming.StreamClient;
import streaming.TransportFallbackException;
import streams.StreamWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionRunnableTest {
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private final List<String> terminated = new ArrayList<>();
    private final List<Throwable> causes = new ArrayList<>();
    private final List<Object> started = new ArrayList<>();
    private StreamClient client;

    @Before
    public void setUp() {
        client = newClient("rtsp://example.test/live");
    }

    private StreamClient newClient(String uri) {
        PlaybackListener playback = new PlaybackListener() {
            @Override
            public void onPlaybackStarted(long startPositionUs, List timing) {
                started.add(startPositionUs);
                started.add(timing);
            }

            @Override
            public void onPlaybackError(Exception error) {
                causes.add(error);
            }
        };
        return new StreamClient(Uri.parse(uri), "kac-test", new StreamWriter(wire, Runnable::run), (message, cause) -> {
            terminated.add(message);
            causes.add(cause);
        }, playback);
    }

    /** Feeds lines as the server's message reader hands them over. */
    private void receive(String... lines) {
        new ActionRunnable(10, new Handle(client), new ArrayImmutableList(lines, lines.length)).run();
    }

    /** Opens the exchange with OPTIONS, as the library's client does. */
    private void options() {
        client.state = 0;
        client.sender.send(client.sender.newRequest(4, null, ImmutableMap.of(), client.uri));
    }

    /** The lines written since the last call. */
    private List<String> sent() {
        String text = new String(wire.toByteArray(), StandardCharsets.UTF_8);
        wire.reset();
        return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split("\r\n", -1));
    }

    @Test
    public void describeSetupPlay_setsUpTheTrackAndStartsPlayback() {
        options();
        assertEquals(Arrays.asList("OPTIONS rtsp://example.test/live RTSP/1.0", "CSeq: 0", "User-Agent: kac-test", "", ""), sent());

        receive("RTSP/1.0 200 OK", "CSeq: 0", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN", "", "");
        List<String> describe = sent();
        assertEquals("DESCRIBE rtsp://example.test/live RTSP/1.0", describe.get(0));
        assertTrue(describe.contains("Accept: application/sdp"));

        receive("RTSP/1.0 200 OK", "cseq: 1", "Content-Base: rtsp://example.test/live/", "", "v=0", "o=- 1 1 IN IP4 127.0.0.1",
                "s=Cam", "m=video 0 RTP/AVP 96", "a=rtpmap:96 H264/90000", "a=control:trackID=1");
        List<String> setup = sent();
        assertEquals("SETUP rtsp://example.test/live/trackID=1 RTSP/1.0", setup.get(0));
        assertTrue(setup.contains("CSeq: 2"));
        assertTrue(setup.contains("Transport: RTP/AVP;unicast;client_port=50000-50001"));

        receive("RTSP/1.0 200 OK", "CSeq: 2", "Session: 4F2A;timeout=30", "Transport: RTP/AVP;unicast;client_port=50000-50001", "", "");
        assertEquals(1, client.state);
        assertEquals("4F2A", client.sessionId);
        assertEquals(30000L, client.sessionTimeoutMs);
        List<String> play = sent();
        assertEquals("PLAY rtsp://example.test/live RTSP/1.0", play.get(0));
        assertTrue(play.contains("Session: 4F2A"));
        assertTrue(play.contains("Range: npt=0.000-"));

        receive("RTSP/1.0 200 OK", "CSeq: 3", "Range: npt=2.5-", "RTP-Info: url=trackID=1;seq=17;rtptime=9000", "", "");
        assertEquals(2, client.state);
        assertEquals(15000L, client.keepAliveMonitor.intervalMs);
        assertEquals(2500000L, started.get(0));
        streaming.RtpInfoParser.Timing timing = (streaming.RtpInfoParser.Timing) ((List) started.get(1)).get(0);
        assertEquals(Uri.parse("rtsp://example.test/live/trackID=1"), timing.uri);
        assertEquals(17, timing.sequence);
        assertTrue(terminated.isEmpty());
    }

    @Test
    public void unauthorized_isRetriedOnceWithTheParsedChallenge() {
        client = newClient("rtsp://user:secret@example.test/live");
        options();
        sent();
        receive("RTSP/1.0 401 Unauthorized", "CSeq: 0", "WWW-Authenticate: Digest realm=\"cam\", nonce=\"abc\"", "", "");
        List<String> retry = sent();
        assertEquals("OPTIONS rtsp://example.test/live RTSP/1.0", retry.get(0));
        assertTrue(retry.contains("CSeq: 1"));
        assertTrue(retry.stream().anyMatch(line -> line.startsWith("Authorization: Digest username=\"user\", realm=\"cam\", nonce=\"abc\"")));

        receive("RTSP/1.0 401 Unauthorized", "CSeq: 1", "WWW-Authenticate: Digest realm=\"cam\", nonce=\"abc\"", "", "");
        assertTrue(sent().isEmpty());
        assertEquals(Arrays.asList("OPTIONS 401"), terminated);
    }

    @Test
    public void credentialsInTheUri_signEachRequestButStayOutOfTheTrackUrls() {
        client = newClient("rtsp://user:secret@example.test/live");
        options();
        receive("RTSP/1.0 401 Unauthorized", "CSeq: 0", "WWW-Authenticate: Digest realm=\"cam\", nonce=\"abc\"", "", "");
        receive("RTSP/1.0 200 OK", "CSeq: 1", "", "");
        sent();
        receive("RTSP/1.0 200 OK", "CSeq: 2", "", "v=0", "s=Cam", "m=video 0 RTP/AVP 96", "a=control:trackID=1",
                "m=audio 0 RTP/AVP 97", "a=control:rtsp://user:secret@example.test/live/trackID=2");
        List<String> setUp = new ArrayList<>();
        for (int cSeq = 3; cSeq <= 4; cSeq++) {
            List<String> setup = sent();
            assertTrue(setup.stream().anyMatch(line -> line.startsWith("Authorization: Digest username=\"user\"")));
            setUp.add(setup.get(0).split(" ")[1]);
            receive("RTSP/1.0 200 OK", "CSeq: " + cSeq, "Session: 4F2A", "Transport: RTP/AVP;unicast", "", "");
        }
        assertTrue(sent().stream().anyMatch(line -> line.startsWith("Authorization: Digest username=\"user\"")));
        receive("RTSP/1.0 200 OK", "CSeq: 5", "RTP-Info: url=trackID=1;seq=1, url=rtsp://user:secret@example.test/live/trackID=2;seq=2", "", "");

        assertEquals(Arrays.asList("rtsp://example.test/live/trackID=1", "rtsp://example.test/live/trackID=2"), setUp);
        List timing = (List) started.get(1);
        assertEquals(Uri.parse(setUp.get(0)), ((streaming.RtpInfoParser.Timing) timing.get(0)).uri);
        assertEquals(Uri.parse(setUp.get(1)), ((streaming.RtpInfoParser.Timing) timing.get(1)).uri);
        assertTrue(terminated.isEmpty());
    }

    @Test
    public void unsupportedTransport_fallsBackOnlyForSetupWithoutTcp() {
        client.state = 0;
        client.setupQueue.add(Uri.parse("rtsp://example.test/live/trackID=1"));
        client.continueSetup();
        receive("RTSP/1.0 461 Unsupported Transport", "CSeq: 0", "", "");
        assertTrue(causes.get(0) instanceof TransportFallbackException);
        assertEquals("SETUP 461", terminated.get(0));

        client.sender.send(client.sender.newRequest(10, null, ImmutableMap.of("Transport", "RTP/AVP/TCP;unicast;interleaved=2-3"),
                Uri.parse("rtsp://example.test/live/trackID=1")));
        receive("RTSP/1.0 461 Unsupported Transport", "CSeq: 1", "", "");
        assertTrue(causes.get(1) instanceof StreamException);
        assertFalse(causes.get(1) instanceof TransportFallbackException);
    }

    @Test
    public void redirect_withoutLocationEndsTheSession_withLocationDescribesTheNewUri() {
        options();
        options();
        sent();
        receive("RTSP/1.0 302 Move Temporarily", "CSeq: 0", "", "");
        assertEquals(Arrays.asList("Redirection without new location."), terminated);
        assertTrue(sent().isEmpty());

        receive("RTSP/1.0 301 Move Permanently", "CSeq: 1", "Location: rtsp://other.test/cam", "", "");
        assertEquals(Uri.parse("rtsp://other.test/cam"), client.uri);
        assertEquals("DESCRIBE rtsp://other.test/cam RTSP/1.0", sent().get(0));
    }

    @Test
    public void responseWithUnknownCSeq_isDropped() {
        options();
        sent();
        receive("RTSP/1.0 500 Internal Server Error", "CSeq: 9", "", "");
        assertTrue(sent().isEmpty());
        assertTrue(terminated.isEmpty());
        assertTrue(client.pendingRequests.get(0) != null);
    }

    @Test
    public void serverRequest_isAnsweredWith405() {
        client.sessionId = "4F2A";
        receive("SET_PARAMETER rtsp://example.test/live RTSP/1.0", "CSeq: 7", "", "");
        assertEquals(Arrays.asList("RTSP/1.0 405 Method Not Allowed", "CSeq: 7", "User-Agent: kac-test", "Session: 4F2A", "", ""), sent());
        assertEquals(8, client.sender.number);
    }

    @Test
    public void deferredProvider_isProvidedOnlyOnce() {
        DeferredProvider holder = new DeferredProvider();
        List<Provider> told = new ArrayList<>();
        holder.whenAvailable(told::add);
        Provider first = () -> "first";
        new ActionRunnable(13, holder, first).run();
        assertEquals(Arrays.asList(first), told);
        assertEquals("first", holder.get());

        assertThrows(IllegalStateException.class, () -> new ActionRunnable(13, holder, (Provider) () -> "second").run());
        assertSame(first, holder.delegate);
        assertEquals(1, told.size());
    }
}
