package app.worker;

/**
 * One deferred action shared by the app and its libraries: the last constructor argument selects
 * the variant (0, 3, 11, 26, 27, 28, 29), the other three are what it works on.
 */
public final class TaskRunner implements Runnable {
    private final Object first;
    private final Object second;
    private final Object third;
    private final int variant;

    public TaskRunner(Object first, Object second, Object third, int variant) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.variant = variant;
    }

    @Override
    public void run() {
        switch (variant) {
            case 0:
                {
                    // decline enqueue outcome (NativeCallDeclineQueue): reported on the CallState when there is one
                    scheduling.CallState state = (scheduling.CallState) third;
                    boolean queued;
                    try {
                        ((androidx.work.Operation) first).future.get();
                        queued = true;
                    } catch (Exception error) {
                        android.util.Log.e("NativeCallDecline", "Decline enqueue failed for room " + second, error);
                        queued = false;
                    }
                    if (state == null) break;
                    if (queued) state.onSuccess();
                    else state.onFailure();
                }
                break;
            case 3: {
                // setPriority fallback (DatabaseMessageHandler): answers success 3 s on unless the write's
                // completion already answered.
                kotlin.jvm.internal.Ref.BooleanRef answered = (kotlin.jvm.internal.Ref.BooleanRef) first;
                synchronized (answered) {
                    if (answered.element) break;
                    answered.element = true;
                }
                ((replies.ResultReply) third).success(null);
                break;
            }
            case 11: {
                // queued list request (DatabaseMessageHandler): the snapshot at each listed path
                hostapi.ListReply reply = (hostapi.ListReply) third;
                try {
                    java.util.List<Object> snapshots = new java.util.ArrayList<>();
                    for (Object path : (java.util.List<?>) second) {
                        snapshots.add(work.RequestTask.read((hostapi.HostApp) first, (String) path, null));
                    }
                    reply.success(snapshots);
                } catch (Exception e) {
                    reply.error(e);
                }
                break;
            }
            case 26: {
                // verify + install (UpdateInstaller): a failure reaches the installer listener,
                // a verification failure as an invalid package; the busy flag is freed at the end.
                app.update.UpdateInstaller owner = (app.update.UpdateInstaller) first;
                java.io.File file = (java.io.File) second;
                app.update.JobRecord job = (app.update.JobRecord) third;
                try {
                    owner.verifyApk(file, job.build, job.version);
                    app.call.ApkInstaller.INSTANCE.installApk(owner.activity, file, job, owner.getCallState(),
                            () -> owner.cancelled || owner.getCancelRequested().get());
                } catch (Exception error) {
                    owner.getBridgeCallback().invoke(error instanceof IllegalArgumentException
                            ? android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID
                            : android.content.pm.PackageInstaller.STATUS_FAILURE, error.getMessage(), null);
                } finally {
                    owner.getVerifying().set(false);
                }
                break;
            }
            case 27: {
                // provider on the executor, answer on the main thread (UpdateInstaller); the busy
                // flag is freed before the answer, so the next request the answer prompts is taken.
                app.update.UpdateInstaller owner = (app.update.UpdateInstaller) second;
                io.flutter.plugin.common.MethodChannel.Result result = (io.flutter.plugin.common.MethodChannel.Result) third;
                Runnable answer;
                try {
                    Object value = ((kotlin.jvm.functions.Function0<?>) first).invoke();
                    answer = () -> result.success(value);
                } catch (Exception error) {
                    String message = error.getMessage() != null ? error.getMessage() : "Update failed.";
                    answer = () -> result.error("UPDATE", message, null);
                }
                owner.getVerifying().set(false);
                owner.getHandler().post(answer);
                break;
            }
            case 28: {
                // avatar download (AvatarLoader): fetch, crop to a circle, cache under the rewritten
                // URL and deliver on the main thread; a failed load delivers nothing.
                java.net.HttpURLConnection connection = null;
                try {
                    connection = (java.net.HttpURLConnection) ((java.net.URL) first).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    android.graphics.Bitmap bitmap;
                    try (java.io.InputStream in = connection.getInputStream()) {
                        bitmap = android.graphics.BitmapFactory.decodeStream(in);
                    }
                    if (bitmap == null) break;
                    android.graphics.Bitmap avatar = app.update.AvatarLoader.circleCrop(bitmap);
                    app.update.AvatarLoader.cache.put((String) second, avatar);
                    app.update.AvatarLoader.mainHandler.post(new app.update.BitmapDelivery(
                            (kotlin.jvm.functions.Function1) third, avatar, 1));
                } catch (Exception error) {
                    android.util.Log.w("IncomingCallAvatar", "Caller photo load failed", error);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                break;
            }
            case 29:
                // hand a call action to the Flutter channel (IncomingCallManager)
                ((io.flutter.plugin.common.MethodChannel) first).invokeMethod((String) second, third);
                break;
            default:
                throw new IllegalStateException("unknown variant " + variant);
        }
    }
}
