/*
 * Packs a deferred action into one Runnable: the integer kind selects a branch of run, which casts
 * target and argument to the types that branch expects and acts on them. Branches cover
 * incoming-call accept, decline and auto-end, playlist loading and refresh, media frame work,
 * Firebase provider and event delivery, thread-setting and serial wrappers, future and callback
 * completion, and RTSP messages for a streaming client, which is the largest branch and both
 * parses and answers them. Nothing is checked at construction, so wrong types or a bad message
 * surface as exceptions only when run executes.
 */
package app.dispatch2;

import app.call.IncomingCallManager;
import app.call.NativeCallDeclineQueue;

import intents.IntentHandler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.StrictMode;
import android.util.SparseArray;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.tortedex.kac.IncomingCallActivity;
import com.tortedex.kac.MainActivity;

import app.call.ArrayImmutableList;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import app.update.CallRegistry;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one of several deferred actions, selected by {@code kind}, on a target and an argument.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 to 21 each have a case, and any other value, negative included,
     * falls to the default that delivers a payload to a result sink.
     */
    public final int kind;
    /**
     * Both target and argument are cast in run to the types the chosen kind expects; a mismatch
     * shows up as a ClassCastException only when run executes, not when the object is built.
     */
    public final Object target;
    public final Object argument;

    /**
     * Stores the three values without checks; nothing is validated until run.
     */
    public ActionRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Dispatches on kind and returns right after the branch; each branch reads only the three
     * final fields, so no state is carried between runs of the same instance.
     */
    @Override
    public final void run() {
        switch (kind) {
            // Hands the whole input collection to the aggregating task in one call.
            case 0:
                ((AggregatingTask) target).handleInputs((app.call.AbstractImmutableCollection) argument);
                return;
            case 1:
                {
                    playlist.PlaylistOwner owner = (playlist.PlaylistOwner) target;
                    playlist.PlaylistEntry item = (playlist.PlaylistEntry) argument;
                    holders.Holder source = owner.source;
                    Uri uri = item.uri;
                    ((tracking.PlaylistBundle) ((playlist.PlaylistTracker) source.value).index.bundles.get(uri)).refresh(true);
                    return;
                }
            case 2:
                {
                    tracking.PlaylistBundle item = (tracking.PlaylistBundle) target;
                    Uri uri = (Uri) argument;
                    // The pending flag is cleared before loadNow, so by the time the load starts
                    // the bundle no longer reports a queued load.
                    item.loadPending = false;
                    item.loadNow(uri);
                    return;
                }
            // Handles a button on the incoming-call screen: the call is ended and dismissed first,
            // then the action string decides between opening the main screen to accept and
            // queueing a decline, and the activity is finished in both cases.
            case 3:
                {
                    IncomingCallActivity activity = (IncomingCallActivity) target;
                    String action = (String) argument;
                    String callId = activity.callId;
                    // An empty call id skips ending the call, yet dismissCall below still runs
                    // with that empty id.
                    if (callId.length() > 0) {
                        IncomingCallManager.endIncomingCall(activity.getApplicationContext(), callId, "IncomingCallActivity onAction");
                    }
                    CallRegistry.dismissCall(activity.getApplicationContext(), callId);
                    // The map of call details is built for every action but is read only on the
                    // decline path.
                    Map map = MapsKt.mapOf(
                            new Pair("callId", callId),
                            new Pair("caller", activity.caller),
                            new Pair("callerName", activity.displayName),
                            new Pair("avatarUrl", activity.avatarUrl),
                            new Pair("payload", activity.payload));
                    // Only the exact accept action string accepts; any other action, including an
                    // unknown one, is handled as a decline.
                    if (action.equals("com.tortedex.kac.ACTION_ACCEPT")) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        // NEW_TASK with CLEAR_TOP and SINGLE_TOP brings an existing MainActivity
                        // to the top of its task and reuses it rather than stacking a new one; the
                        // extras carry the call details plus call_action set to accept.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("extra_call_id", callId);
                        intent.putExtra("extra_caller", activity.caller);
                        intent.putExtra("extra_display_name", activity.displayName);
                        intent.putExtra("extra_avatar_url", activity.avatarUrl);
                        intent.putExtra("extra_payload", activity.payload);
                        intent.putExtra("call_action", "accept");
                        intent.setAction(action);
                        activity.startActivity(intent);
                    } else {
                        // Decline path: queues a native decline with the call map, resets the
                        // manager's call state, then reports onCallDeclined with the same map, in
                        // that order.
                        NativeCallDeclineQueue.queueDecline(activity.getApplicationContext(), map, null);
                        IncomingCallManager.resetCallState();
                        IncomingCallManager.dispatchCallAction("onCallDeclined", map);
                    }
                    // Finishing last lets both paths use the activity's fields and context before
                    // it goes away.
                    activity.finish();
                    return;
                }
            case 4:
                {
                    // Here target is a string passed as the call id to endIncomingCall, and
                    // argument is the MainActivity, used only for its application context.
                    String action = (String) target;
                    Context context = (MainActivity) argument;
                    // An empty string skips ending any call, but the shared handled flag is still
                    // reset to false.
                    if (action.length() > 0) {
                        IncomingCallManager.endIncomingCall(context.getApplicationContext(), action, "handled action");
                    }
                    MainActivity.handledFlag.set(false);
                    return;
                }
            case 5:
                {
                    Context context = (Context) target;
                    String callId = (String) argument;
                    // Ends the given call unconditionally with the auto-end reason; unlike the
                    // other call branches it does no empty-id check and uses the passed context
                    // directly.
                    IncomingCallManager.endIncomingCall(context, callId, "auto-end 60s");
                    return;
                }
            case 6:
                {
                    io.flutter.plugin.platform.e view = (io.flutter.plugin.platform.e) target;
                    ActionRunnable task = (ActionRunnable) argument;
                    ((media.RenderStage) view.F).begin();
                    media.LockedQueue lockHolder = (media.LockedQueue) view.E;
                    synchronized (lockHolder.lock) {
                        lockHolder.drain();
                        task.run();
                    }
                    return;
                }
            case 7:
                {
                    media.FrameProcessor owner = (media.FrameProcessor) target;
                    shared.Handle value = (shared.Handle) argument;
                    // Runs the processor on the handle with its own config and a zero third
                    // argument, then publishes the result through the processor's output holder.
                    owner.output.set(owner.process(value, owner.config, 0));
                    return;
                }
            case 8:
                ((IntentHandler) target).handle((Intent) argument);
                return;
            case 9:
                {
                    tasks.Producer source = (tasks.Producer) target;
                    results.ResultSink callback = (results.ResultSink) argument;
                    // Runs the producer and reports its value through succeed, or any Exception
                    // through fail; because succeed is inside the try, an exception thrown by
                    // succeed itself is also passed to fail.
                    try {
                        callback.succeed(source.produce());
                    } catch (Exception error) {
                        callback.fail(error);
                    }
                    return;
                }
            // Processes one RTSP message already split into lines for the session's stream client:
            // a response is matched to its pending request by CSeq and advances the client's
            // handshake, while a request from the server gets a 405 reply written straight to the
            // channel.
            case 10:
                {
                    shared.Handle session = (shared.Handle) target;
                    List lines = (app.call.ImmutableList) argument;
                    streaming.StreamClient client = (streaming.StreamClient) session.owner;
                    messages.Exchange sender = client.sender;
                    // Pending requests are keyed by their CSeq number; a response whose CSeq has
                    // no entry is dropped without any error.
                    SparseArray pending = client.pendingRequests;
                    Pattern pattern = streaming.MessageParser.STATUS_LINE;
                    // A status line means a response to one of our requests; anything else is a request from the server.
                    if (pattern.matcher((CharSequence) lines.get(0)).matches()) {
                        // A fresh matcher is needed because groups can only be read after matches
                        // succeeds on that same matcher.
                        Matcher matcher = pattern.matcher((CharSequence) lines.get(0));
                        Preconditions.checkArgument(matcher.matches());
                        String statusText = matcher.group(1);
                        int statusCode = Integer.parseInt(statusText);
                        // The first empty line ends the headers: for lines [status line, 'CSeq:
                        // 3', '', 'v=0'] bodyStart is 2, the only header line is 'CSeq: 3' and the
                        // body is 'v=0'. A message with no blank line gives -1 and fails the check
                        // below.
                        int bodyStart = lines.indexOf("");
                        Preconditions.checkArgument(bodyStart > 0);
                        List headerLines = lines.subList(1, bodyStart);
                        streaming.MessageHeaders.Builder headerBuilder = new streaming.MessageHeaders.Builder();
                        headerBuilder.addAll(headerLines);
                        streaming.MessageHeaders response = new streaming.MessageHeaders(headerBuilder);
                        String separator = streaming.MessageParser.SEPARATOR;
                        String body = Joiner.on(separator).join(lines.subList(bodyStart + 1, lines.size()));
                        String cSeq = response.value("CSeq");
                        // Parsed before the try below, so a NumberFormatException here propagates
                        // out of run instead of becoming a stream error.
                        int cSeqNumber = Integer.parseInt(cSeq);
                        events.SessionListener log = client.listener;
                        streaming.PendingRequest request = (streaming.PendingRequest) pending.get(cSeqNumber);
                        if (request != null) {
                            // Removing the entry before handling means a second response with the
                            // same CSeq is ignored.
                            pending.remove(cSeqNumber);
                            int method = request.method;
                            Exception error;
                            try {
                                // Non-200 statuses are sorted in order: 401 may trigger one
                                // authentication retry, 461 reports a transport error, 301 and 302
                                // follow a redirect, and every other status ends in a stream error
                                // naming the method and code.
                                if (statusCode != 200) {
                                    if (statusCode != 401) {
                                        if (statusCode != 461) {
                                            if (statusCode != 301 && statusCode != 302) {
                                                streaming.StreamClient.dispatchError(client, new errors.StreamException(streaming.MessageParser.methodName(method) + " " + statusCode));
                                                return;
                                            }
                                            // A redirect drops the client back to state 0 unless
                                            // it is in state -1, which is left untouched.
                                            if (client.state != -1) {
                                                client.state = 0;
                                            }
                                            String location = response.value("Location");
                                            // Without a Location header the session is terminated
                                            // instead of retried.
                                            if (location == null) {
                                                log.onSessionTerminated("Redirection without new location.", null);
                                                return;
                                            }
                                            // The new location replaces client.uri before anything
                                            // else, and credentials found in it replace the stored
                                            // user info; when it carries none, the old user info
                                            // is kept.
                                            shared.UserInfo redirected = streaming.MessageParser.parseUserInfo(client.uri = Uri.parse(location));
                                            if (redirected != null) {
                                                client.userInfo = redirected;
                                            }
                                            Uri uri = client.uri;
                                            String session2 = client.sessionId;
                                            // Restarts the exchange at the new URI by sending
                                            // method 2 with an Accept of application/sdp and the
                                            // current session id.
                                            sender.send(sender.newRequest(2, session2, ImmutableMap.of("Accept", "application/sdp"),
                                                    uri));
                                            return;
                                        }
                                        String reason = streaming.MessageParser.methodName(method) + " " + statusCode;
                                        String transport = request.headers.value("Transport");
                                        // Only a rejected method-10 request whose own Transport
                                        // header did not mention TCP becomes a
                                        // TransportFallbackException; any other 461 is a plain
                                        // StreamException. The check reads the original request's
                                        // headers, not the response's.
                                        streaming.StreamClient.dispatchError(client, method == 10 && !transport.contains("TCP") ? new streaming.TransportFallbackException(reason) : new errors.StreamException(reason));
                                        return;
                                    }
                                    // A 401 is retried only once and only when user info is known:
                                    // receivedAuthChallenge is set after the retry, so a second
                                    // 401, or one without user info, falls through to the error
                                    // below.
                                    if (client.userInfo != null && !client.receivedAuthChallenge) {
                                        List challenges = response.entries.get(streaming.MessageHeaders.canonical("WWW-Authenticate"));
                                        // An empty challenge list throws, and the catch at the end
                                        // of this try turns it into a stream error.
                                        if (challenges.isEmpty()) {
                                            throw parsing.ParseFailureException.create("Missing WWW-Authenticate header in a 401 response.", null);
                                        }
                                        // Parses challenges in order, storing each into
                                        // client.authInfo, and stops at the first whose scheme is
                                        // 2; with schemes [1, 2, 1] authInfo ends as the second
                                        // one, and with none equal to 2 it holds the last one
                                        // parsed.
                                        for (int i = 0; i < challenges.size() && (client.authInfo = streaming.MessageParser.parseAuthChallenge((String) challenges.get(i))).scheme != 2; i++) {
                                        }
                                        // Resends the last request once the challenge has been
                                        // stored.
                                        sender.retryLast();
                                        client.receivedAuthChallenge = true;
                                        return;
                                    }
                                    streaming.StreamClient.dispatchError(client, new errors.StreamException(streaming.MessageParser.methodName(method) + " " + statusCode));
                                    return;
                                }
                                // On 200, the method of the matched request decides the follow-up;
                                // methods 1, 3, 7, 8, 9, 11 and 12 need nothing further.
                                switch (method) {
                                    case 1:
                                    case 3:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                    case 12:
                                        return;
                                    case 2:
                                        // The body of a method-2 response is parsed as SDP and
                                        // handed to the session together with the response
                                        // headers.
                                        session.onDescribeResponse(new shared.Envelope(25, response, streaming.SdpParser.parse(body), false));
                                        return;
                                    case 4:
                                        {
                                            // Reads the methods listed in the Public header; once
                                            // the keep-alive monitor exists, this response
                                            // triggers nothing more.
                                            List methods = frozen.FrozenListBuilder.copyOf(streaming.MessageParser.parseMethods(response.value("Public")));
                                            if (client.keepAliveMonitor != null) {
                                                return;
                                            }
                                            // An empty Public list lets the flow go on; a
                                            // non-empty list without method 2 terminates the
                                            // session.
                                            if (!methods.isEmpty() && !methods.contains(2)) {
                                                log.onSessionTerminated("DESCRIBE not supported.", null);
                                                return;
                                            }
                                            Uri uri = client.uri;
                                            String session2 = client.sessionId;
                                            sender.send(sender.newRequest(2, session2, ImmutableMap.of("Accept", "application/sdp"),
                                                    uri));
                                            return;
                                        }
                                    case 5:
                                        // A successful pause only notifies the session; client
                                        // state is not changed here.
                                        session.onPauseResponse();
                                        return;
                                    case 6:
                                        {
                                            String range = response.value("Range");
                                            // A missing Range falls back to the default range, and
                                            // an RTP-Info header that fails to parse is treated as
                                            // empty rather than as an error.
                                            streaming.PlayRange parsedRange = range == null ? streaming.PlayRange.DEFAULT : streaming.PlayRange.parse(range);
                                            ArrayImmutableList timing;
                                            try {
                                                String rtpInfo = response.value("RTP-Info");
                                                if (rtpInfo == null) {
                                                    timing = app.call.EmptyListHolder.EMPTY;
                                                } else {
                                                    timing = streaming.RtpInfoParser.parse(client.uri, rtpInfo);
                                                }
                                            } catch (parsing.ParseFailureException ignored) {
                                                timing = app.call.EmptyListHolder.EMPTY;
                                            }
                                            app.call.ImmutableList playing = frozen.FrozenListBuilder.copyOf(timing);
                                            int state = client.state;
                                            // Play is accepted only from state 1 or 2 and always
                                            // leaves the client in state 2; any other state throws
                                            // IllegalStateException, which propagates out of run.
                                            Preconditions.checkState(state == 1 || state == 2);
                                            client.state = 2;
                                            // The keep-alive monitor is created once per client
                                            // and posted to fire after half the session timeout,
                                            // so a 60000 ms timeout gives a first run after 30000
                                            // ms; the running flag keeps it from being posted
                                            // twice.
                                            if (client.keepAliveMonitor == null) {
                                                long timeoutMs;
                                                streaming.KeepAliveMonitor keepAlive = new streaming.KeepAliveMonitor(client, timeoutMs = client.sessionTimeoutMs / 2L);
                                                client.keepAliveMonitor = keepAlive;
                                                if (!keepAlive.running) {
                                                    keepAlive.running = true;
                                                    keepAlive.handler.postDelayed(keepAlive, timeoutMs);
                                                }
                                            }
                                            // Resets the pending seek position to the marker value
                                            // before reporting the playback start, converted to
                                            // microseconds, with the frozen RTP timing list.
                                            client.pendingSeekPositionUs = -9223372036854775807L;
                                            client.playbackListener.onPlaybackStarted(util.Common.toMicros(parsedRange.start), playing);
                                            return;
                                        }
                                    case 10:
                                        {
                                            String session3 = response.value("Session");
                                            String transport = response.value("Transport");
                                            // Both Session and Transport headers are required;
                                            // either missing throws a parse failure that becomes a
                                            // stream error.
                                            if (session3 == null || transport == null) {
                                                throw parsing.ParseFailureException.create("Missing mandatory session or transport header", null);
                                            }
                                            sessions.SessionInfo sessionInfo = streaming.MessageParser.parseSession(session3);
                                            // State -1 must not be left from here; otherwise the
                                            // client moves to state 1 and stores the session id
                                            // and timeout before continueSetup runs, so the next
                                            // step sees the new session.
                                            Preconditions.checkState(client.state != -1);
                                            client.state = 1;
                                            client.sessionId = (String) sessionInfo.id;
                                            client.sessionTimeoutMs = sessionInfo.timeoutMs;
                                            client.continueSetup();
                                            return;
                                        }
                                    default:
                                        // A 200 for a method number not listed above throws
                                        // IllegalStateException, which the catches below do not
                                        // handle.
                                        throw new IllegalStateException();
                                }
                            } catch (parsing.ParseFailureException parseFailure) {
                                error = parseFailure;
                            } catch (IllegalArgumentException illegalArgument) {
                                error = illegalArgument;
                            }
                            streaming.StreamClient.dispatchError(client, new errors.StreamException(error));
                        }
                    } else {
                        // A server request must match the request-line pattern, and its headers
                        // and body are split the same way as a response's.
                        Matcher matcher = streaming.MessageParser.REQUEST_LINE.matcher((CharSequence) lines.get(0));
                        Preconditions.checkArgument(matcher.matches());
                        String methodText = matcher.group(1);
                        streaming.MessageParser.parseMethod(methodText);
                        String uriText = matcher.group(2);
                        Uri.parse(uriText);
                        int bodyStart = lines.indexOf("");
                        Preconditions.checkArgument(bodyStart > 0);
                        List headerLines = lines.subList(1, bodyStart);
                        streaming.MessageHeaders.Builder headerBuilder = new streaming.MessageHeaders.Builder();
                        headerBuilder.addAll(headerLines);
                        streaming.MessageHeaders request = new streaming.MessageHeaders(headerBuilder);
                        String separator = streaming.MessageParser.SEPARATOR;
                        Joiner.on(separator).join(lines.subList(bodyStart + 1, lines.size()));
                        String cSeq = request.value("CSeq");
                        // Only the request's CSeq is used from here on: it is echoed in the reply
                        // and advances the sender's counter.
                        int cSeqNumber = Integer.parseInt(cSeq);
                        streaming.StreamClient clientSession;
                        // Server-initiated requests are answered with 405.
                        streaming.MessageHeaders.Builder responseBuilder = new streaming.MessageHeaders.Builder(cSeqNumber,
                                (clientSession = (streaming.StreamClient) sender.content).userAgent, clientSession.sessionId);
                        // The reply carries status 405, the echoed CSeq, the client's user agent
                        // and session id, and an empty body.
                        messages.Exchange notFound = new messages.Exchange(405, new streaming.MessageHeaders(responseBuilder), "");
                        streaming.MessageHeaders notFoundHeaders = (streaming.MessageHeaders) notFound.headers;
                        int statusCode = notFound.number;
                        // Every serialized reply must carry a CSeq header; the check throws
                        // IllegalArgumentException otherwise.
                        Preconditions.checkArgument(notFoundHeaders.value("CSeq") != null);
                        frozen.FrozenListBuilder out = new frozen.FrozenListBuilder(4);
                        String reasonPhrase;
                        // Maps the status code to its reason phrase; a code with no phrase listed
                        // here, such as 403, throws IllegalArgumentException before anything is
                        // sent.
                        if (statusCode != 200) {
                            if (statusCode != 461) {
                                if (statusCode != 500) {
                                    if (statusCode != 505) {
                                        if (statusCode != 301) {
                                            if (statusCode != 302) {
                                                if (statusCode != 400) {
                                                    if (statusCode != 401) {
                                                        if (statusCode != 404) {
                                                            if (statusCode != 405) {
                                                                switch (statusCode) {
                                                                    case 454:
                                                                        reasonPhrase = "Session Not Found";
                                                                        break;
                                                                    case 455:
                                                                        reasonPhrase = "Method Not Valid In This State";
                                                                        break;
                                                                    case 456:
                                                                        reasonPhrase = "Header Field Not Valid";
                                                                        break;
                                                                    case 457:
                                                                        reasonPhrase = "Invalid Range";
                                                                        break;
                                                                    default:
                                                                        throw new IllegalArgumentException();
                                                                }
                                                            } else {
                                                                reasonPhrase = "Method Not Allowed";
                                                            }
                                                        } else {
                                                            reasonPhrase = "Not Found";
                                                        }
                                                    } else {
                                                        reasonPhrase = "Unauthorized";
                                                    }
                                                } else {
                                                    reasonPhrase = "Bad Request";
                                                }
                                            } else {
                                                reasonPhrase = "Move Temporarily";
                                            }
                                        } else {
                                            reasonPhrase = "Move Permanently";
                                        }
                                    } else {
                                        reasonPhrase = "RTSP Version Not Supported";
                                    }
                                } else {
                                    reasonPhrase = "Internal Server Error";
                                }
                            } else {
                                reasonPhrase = "Unsupported Transport";
                            }
                        } else {
                            reasonPhrase = "OK";
                        }
                        Locale locale = Locale.US;
                        // Serializes as the status line, one 'name: value' line per header value,
                        // an empty line, then the body, for example 'RTSP/1.0 405 Method Not
                        // Allowed' followed by a line such as 'CSeq: 7'.
                        out.add("RTSP/1.0 " + statusCode + " " + reasonPhrase);
                        ImmutableListMultimap headers = notFoundHeaders.entries;
                        // A header with several values produces one line per value, in the
                        // multimap's key order.
                        Iterator iterator = headers.keySet().iterator();
                        while (iterator.hasNext()) {
                            String name = (String) iterator.next();
                            List values = headers.get(name);
                            for (int valueIndex = 0; valueIndex < values.size(); valueIndex++) {
                                Object[] formatArgs = {name, values.get(valueIndex)};
                                out.add(String.format(Locale.US, "%s: %s", formatArgs));
                            }
                        }
                        out.add("");
                        out.add((String) notFound.content);
                        ArrayImmutableList bytesOut = out.build();
                        // The finished list of lines goes straight to the client's channel rather
                        // than through the request sender.
                        clientSession.channel.send(bytesOut);
                        // Keeps the sender's counter past every CSeq seen from the server: a
                        // counter of 5 and a request CSeq of 7 give 8, while a counter of 9 stays
                        // 9.
                        int lastSequence = sender.number;
                        cSeqNumber++;
                        sender.number = Math.max(lastSequence, cSeqNumber);
                    }
                    return;
                }
            case 11:
                {
                    streams.StreamWriter writer = (streams.StreamWriter) target;
                    byte[] bytes = (byte[]) argument;
                    // Writes the byte array to the writer's output stream; any exception from the
                    // write is caught here, so run returns normally either way.
                    try {
                        ((OutputStream) writer.output).write(bytes);
                    } catch (Exception ignored) {
                    }
                    return;
                }
            case 12:
                {
                    JobService service = (JobInfoSchedulerService) target;
                    JobParameters parameters = (JobParameters) argument;
                    // Tells the job scheduler the job is done with wantsReschedule set to false,
                    // so it is not rescheduled as a retry.
                    service.jobFinished(parameters, false);
                    return;
                }
            case 13:
                {
                    // Supplies the real provider to a deferred provider once and hands it to the
                    // handler that was waiting for it.
                    components.DeferredProvider holder = (components.DeferredProvider) target;
                    com.google.firebase.inject.Provider value = (com.google.firebase.inject.Provider) argument;
                    // A second call finds delegate already replaced and throws.
                    if (holder.delegate != components.DeferredProvider.NOT_PROVIDED) {
                        throw new IllegalStateException("provide() can be called only once.");
                    }
                    com.google.firebase.inject.Deferred.DeferredHandler previous;
                    // The handler is taken and cleared under the lock but called after it, so
                    // handle runs without holding the holder's monitor.
                    synchronized (holder) {
                        previous = holder.pendingHandler;
                        holder.pendingHandler = null;
                        holder.delegate = value;
                    }
                    // The handler receives the same provider that was just stored as the delegate.
                    previous.handle(value);
                    return;
                }
            case 14:
                {
                    // Adds a provider to a deferred set: while values is null the provider is
                    // queued unresolved, and once values exists its value is fetched and added
                    // right away.
                    components.DeferredSet pending = (components.DeferredSet) target;
                    com.google.firebase.inject.Provider value = (com.google.firebase.inject.Provider) argument;
                    // Locking the set makes the null check and the add happen together, with no
                    // other code synchronized on the set in between.
                    synchronized (pending) {
                        if (pending.values == null) {
                            pending.pendingProviders.add(value);
                        } else {
                            // value.get() runs while the set's lock is held.
                            pending.values.add(value.get());
                        }
                    }
                    return;
                }
            case 15:
                {
                    Map.Entry entry = (Map.Entry) target;
                    com.google.firebase.events.Event event = (com.google.firebase.events.Event) argument;
                    ((com.google.firebase.events.EventHandler) entry.getKey()).handle(event);
                    return;
                }
            case 16:
                {
                    executors.ThreadSettings config = (executors.ThreadSettings) target;
                    Runnable runnable = (Runnable) argument;
                    // Applies the thread priority and, when present, the StrictMode policy to the
                    // current thread before running the wrapped task; both stay in effect on that
                    // thread after run returns.
                    android.os.Process.setThreadPriority(config.priority);
                    StrictMode.ThreadPolicy policy = config.threadPolicy;
                    if (policy != null) {
                        StrictMode.setThreadPolicy(policy);
                    }
                    runnable.run();
                    return;
                }
            case 17:
                {
                    Callable callable = (Callable) target;
                    // Completes the future held by the argument with the callable's result, or
                    // exceptionally with any Exception it throws.
                    java.util.concurrent.CompletableFuture future = (java.util.concurrent.CompletableFuture) ((com.dexterous.flutterlocalnotifications.c_2) argument).C;
                    try {
                        future.complete(callable.call());
                    } catch (Exception error) {
                        future.completeExceptionally(error);
                    }
                    return;
                }
            case 18:
                ((java.util.function.Consumer) target).accept(argument);
                return;
            case 19:
                ((players.PlayerListener) target).apply((sessions.Snapshot) argument);
                return;
            case 20:
                {
                    Runnable runnable = (Runnable) target;
                    serial.SerialRunner lock = (serial.SerialRunner) argument;
                    // The finally block calls scheduleNext even when the task throws, so one
                    // failing task does not stall the tasks queued behind it in the serial runner.
                    try {
                        runnable.run();
                    } finally {
                        lock.scheduleNext();
                    }
                    return;
                }
            case 21:
                ((fontrequest.FontCallback) target).onFontLoaded((Typeface) argument);
                return;
            // Any kind outside 0 to 21 delivers the payload to the result sink.
            default:
                ((results.ResultSink) target).deliver((payloads.Payload) argument);
        }
    }

    /**
     * Builds a kind-11 runnable that writes the bytes to the writer when run.
     */
    public ActionRunnable(streams.StreamWriter writer, byte[] bytes, List list) {
        kind = 11;
        target = writer;
        argument = bytes;
    }
}
