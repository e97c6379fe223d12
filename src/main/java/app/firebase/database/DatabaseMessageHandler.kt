/*
 * Implements several interfaces in one class and picks the behaviour of each call from the integer
 * variant given at construction. The extractor methods load media extractors by reflection or
 * build them directly, and the component method hands the container to one of three registrar
 * calls. handleMessage unpacks a list-shaped message into its arguments, runs one database
 * operation on the instance obtained for the app, and answers through a reply object that wraps
 * the callback. Most operations either reply right after scheduling work on the repo, or attach a
 * listener so that the reply follows the task's completion. The last two branches instead hand the
 * work to a shared thread pool.
 */
package app.firebase.database

import android.os.Handler
import android.os.Looper
import app.worker.TaskRunner
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.datatransport.TransportRegistrar
import components.ComponentCreator
import components.ComponentSource
import container.ContainerExtractor
import core.DatabaseCore
import core.NodePath
import core.RepoAction
import database.DatabaseOperationException
import database.Reference
import database.ReferenceAction
import disconnect.DisconnectAction
import emulator.EmulatorAddress
import hostapi.HostApp
import hostapi.HostRequest
import hostapi.ListReply
import hostapi.ValueReply
import io.flutter.plugin.common.BasicMessageChannel.MessageHandler
import io.flutter.plugin.common.BasicMessageChannel.Reply
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.flutter.plugins.firebase.database.DatabasePigeonFirebaseApp
import io.flutter.plugins.firebase.database.DatabaseReferenceRequest
import io.flutter.plugins.firebase.database.QueryRequest
import io.flutter.plugins.firebase.database.UpdateRequest
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import listeners.CompletionListener
import mediaformat.FormatExtractor
import metadata.FrameFilter
import posting.PostTask
import priority.PriorityParser
import querysync.KeepSyncedTask
import replies.ResultReply
import scheduling.RepoTask
import snapshot.BlankNode
import snapshot.ChildName
import support.CompletionForwarder
import support.StreamExtractor
import util.TaskWrapping
import util.Validation
import work.RequestTask

// The variant selects which of the implemented behaviours each call runs.
class DatabaseMessageHandler(@JvmField val variant: Int) :
    ExtractorFactory, ComponentCreator, MessageHandler, FrameFilter {

    /**
     * The second argument is discarded and only the variant is kept, so this constructor behaves
     * exactly like the primary one.
     */
    constructor(variant: Int, ignored: Any?) : this(variant)

    // FLAC / MIDI extractor loading
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Only variant 0 takes the FLAC path; every other variant returns the MIDI extractor's
     * no-argument constructor. Reflection failures, such as a missing class, reach the caller as
     * the declared exceptions rather than becoming null.
     */
    fun loadExtractor(): Constructor<*>? {
        return when (variant) {
            0 -> { // FLAC
                val flacLibraryClass = Class.forName("androidx.media3.decoder.flac.FlacLibrary")
                // Comparing true with the invoke result is null-safe. A null or non-Boolean return
                // counts as unavailable, and the method then returns null instead of a
                // constructor.
                if (true == flacLibraryClass.getMethod("isAvailable").invoke(null)) {
                    // The FLAC constructor is looked up with a single primitive int parameter, so
                    // callers must pass an int when they instantiate it. asSubclass throws
                    // ClassCastException if the loaded class is not a CallUpdateTask.
                    Class.forName("androidx.media3.decoder.flac.FlacExtractor")
                        .asSubclass(CallUpdateTask::class.java)
                        .getConstructor(Int::class.javaPrimitiveType)
                } else null
            }
            else -> { // MIDI
                Class.forName("androidx.media3.decoder.midi.MidiExtractor")
                    .asSubclass(CallUpdateTask::class.java)
                    .getConstructor()
            }
        }
    }

    /**
     * Rejects every combination of the five arguments, whatever the variant.
     */
    override fun supportsFormat(first: Int, second: Int, third: Int, fourth: Int, fifth: Int): Boolean = false

    /**
     * Returns a one-element array. Variants 5 and 4 each choose their own extractor, and every
     * other value, including 0, falls back to FormatExtractor.
     */
    override fun createExtractors(): Array<CallUpdateTask> = when (variant) {
        5 -> arrayOf<CallUpdateTask>(StreamExtractor())
        4 -> arrayOf<CallUpdateTask>(ContainerExtractor())
        else -> arrayOf<CallUpdateTask>(FormatExtractor())
    }

    /**
     * Variants 8 and 7 select their own registrar calls, and any other variant uses the remaining
     * one, so an unexpected variant still yields a result rather than failing.
     */
    override fun createComponents(container: ComponentSource): Any? = when (variant) {
        8 -> TransportRegistrar.b(container)
        7 -> TransportRegistrar.c(container)
        else -> TransportRegistrar.a(container)
    }

    /**
     * In each branch the argument casts run before the try block, so a message of the wrong shape
     * throws out of this method instead of reaching the callback as a failure. Inside the try, any
     * Exception becomes a failed Result on the same reply.
     */
    override fun handleMessage(message: Any?, callback: Reply) {
        when (variant) {
            10 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val databaseURL = args[1] as String
                // The reply is sent once the scheduled cancel completes.
                val e = ResultReply(callback, 27)
                try {
                    val instance = P5.k_2.b(app)
                    val database = instance.reference(databaseURL)
                    val other = database.onDisconnect()
                    // The scheduled action completes the pair's task, so the listener attached
                    // below fires only after the repo has run that action.
                    val pair = TaskWrapping.wrapCompletion()

                    (other.repo as DatabaseCore).schedule(DisconnectAction(16, other, pair, false))

                    val task = pair.task
                    task.addOnCompleteListener(CompletionListener(3, Ref.BooleanRef(), e))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            11 -> {
                val app = (message as List<*>)[0] as DatabasePigeonFirebaseApp
                val e = ResultReply(callback, 6)
                try {
                    val database = P5.k_2.b(app)
                    database.ensureRepo()
                    val repo = database.repo
                    // Success is delivered right after scheduling, without waiting for the repo to
                    // run the action. A failure is delivered only for errors raised while
                    // obtaining the instance or scheduling the action.
                    repo.schedule(RepoAction(repo, 1))
                    e.deliver(Result.success(Unit))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            12 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as QueryRequest
                val e = ResultReply(callback, 19)
                try {
                    val instance = P5.k_2.b(app)
                    val other = P5.k_2.c(instance.reference(request.path), request.modifiers)
                    // A missing value is treated as false, so a request without a flag switches
                    // syncing off.
                    val z = request.value ?: false
                    val path = other.path as NodePath
                    // The empty check must come first so that front() is only called on a
                    // non-empty path; the root path therefore passes this guard.
                    if (!path.isEmpty() && path.front() == ChildName.INFO) {
                        throw DatabaseOperationException("Can't call keepSynced() on .info paths.")
                    }
                    (other.repo as DatabaseCore).schedule(KeepSyncedTask(other, z, 2))
                    e.deliver(Result.success(Unit))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            13 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as QueryRequest
                val e = ResultReply(callback, 11)
                try {
                    val instance = P5.k_2.b(app)
                    val other = P5.k_2.c(instance.reference(request.path), request.modifiers)
                    val repo = other.repo as DatabaseCore
                    val source = TaskCompletionSource()
                    // Unlike the other branches, this one creates its own TaskCompletionSource and
                    // passes it into the scheduled task. The forwarder relays that task's outcome
                    // to the reply when it completes.
                    repo.schedule(RepoTask(repo, other, source, repo, 18, false))
                    val task = source.getTask()
                    val e2 = CompletionForwarder(3, e)
                    task.addOnCompleteListener(e2)
                } catch (e3: Exception) {
                    e.deliver(Result.failure<Unit>(e3))
                }
            }
            14 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val enabled = args[1] as Boolean
                val e = ResultReply(callback, 15)
                try {
                    val instance = P5.k_2.b(app)
                    // The setting is applied only while app.settings.persistenceEnabled is null.
                    // Otherwise the call reports success without changing anything.
                    if (app.settings.persistenceEnabled == null) {
                        instance.setPersistenceEnabled(enabled)
                    }
                    e.deliver(Result.success(Unit))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            15 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val cacheSize = args[1] as Long
                val e = ResultReply(callback, 22)
                try {
                    val instance = P5.k_2.b(app)
                    // Same rule as persistence: the cache size is applied only while
                    // app.settings.cacheSizeBytes is null.
                    if (app.settings.cacheSizeBytes == null) {
                        instance.setCacheSize(cacheSize)
                    }
                    e.deliver(Result.success(Unit))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            16 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val enabled = args[1] as Boolean
                val e = ResultReply(callback, 20)
                try {
                    val instance = P5.k_2.b(app)
                    // Maps true to level 1 and false to level 5; for example, enabled = false sets
                    // level 5.
                    val level = if (enabled) 1 else 5
                    // Holding the instance lock makes the unfrozen check and the config change a
                    // single step. No other code that synchronizes on the instance can freeze it
                    // between the two.
                    synchronized(instance) {
                        instance.assertUnfrozen("setLogLevel")
                        instance.config.setLogLevel(level)
                    }
                    e.deliver(Result.success(Unit))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            17 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val host = args[1] as String
                // The Long is narrowed with toInt, which keeps only the low 32 bits. For example,
                // 9000L becomes 9000, while an out-of-range value wraps instead of failing.
                val port = (args[2] as Long).toInt()
                val e = ResultReply(callback, 8)
                try {
                    val instance = P5.k_2.b(app)
                    // Emulator settings may only be set while no repo exists yet; otherwise the
                    // thrown exception is delivered to the callback as a failure.
                    if (instance.repo != null) {
                        throw IllegalStateException(
                            "Cannot call useEmulator() after instance has already been initialized."
                        )
                    }
                    instance.emulatorSettings = EmulatorAddress(host, port)
                    e.deliver(Result.success(Unit))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            18 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val path = args[1] as String?
                val e = ResultReply(callback, 18)
                try {
                    val instance = P5.k_2.b(app)
                    // A null or empty path yields a reference to the root NodePath.EMPTY.
                    // ensureRepo runs first so that the repo field is set; any other string is
                    // resolved by reference().
                    val database = if (path.isNullOrEmpty()) {
                        instance.ensureRepo()
                        Reference(instance.repo, NodePath.EMPTY)
                    } else {
                        instance.reference(path)
                    }
                    // A root reference has no key, so it is reported as "/".
                    val resultPath = database.key() ?: "/"
                    val reply = P5.d_2(resultPath)
                    e.deliver(Result.success(reply))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<P5.d_2>(e2))
                }
            }
            19 -> {
                val app = (message as List<*>)[0] as DatabasePigeonFirebaseApp
                val e = ResultReply(callback, 7)
                try {
                    val database = P5.k_2.b(app)
                    database.ensureRepo()
                    val repo = database.repo
                    // Follows the same pattern as the branch that schedules RepoAction with 1: the
                    // reply is immediate and does not wait for the action to run.
                    repo.schedule(RepoAction(repo, 2))
                    e.deliver(Result.success(Unit))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            20 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val urlStr = args[1] as String
                val e = ResultReply(callback, 16)
                try {
                    val instance = P5.k_2.b(app)
                    val url = instance.referenceFromUrl(urlStr)
                    // As with the path lookup, a null key from a root URL is reported as "/".
                    val resultStr = url.key() ?: "/"
                    val reply = P5.d_2(resultStr)
                    e.deliver(Result.success(reply))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<P5.d_2>(e2))
                }
            }
            21 -> {
                val app = (message as List<*>)[0] as DatabasePigeonFirebaseApp
                val e = ResultReply(callback, 25)
                try {
                    val instance = P5.k_2.b(app)
                    instance.ensureRepo()
                    // ensureRepo runs first so that repo is initialised before scheduling. Success
                    // is then sent without waiting for the posted task.
                    instance.repo.schedule(PostTask(16, instance))
                    e.deliver(Result.success(Unit))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            22 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as DatabaseReferenceRequest
                val e = ResultReply(callback, 21)
                val priority = request.priority
                try {
                    val other = P5.k_2.b(app).reference(request.path)
                    // Normalises the priority before parsing. Strings and numbers pass through
                    // unchanged and null stays null. Any other type is logged to standard output
                    // and replaced by its toString() text, so a Boolean true becomes the string
                    // "true".
                    val priorityIntern: Any? = when (priority) {
                        is String -> priority
                        is Number -> priority
                        null -> null
                        else -> "Warning: Unexpected priority type: ${priority.javaClass.simpleName}, value: $priority"
                            .also(System.out::println)
                            .let { priority.toString() }
                    }
                    val r = other.path as NodePath
                    // The priority is parsed against the path before the path is checked as
                    // writable, so an invalid priority is reported ahead of a non-writable path.
                    val a = PriorityParser.parse(r, priorityIntern)
                    Validation.checkWritablePath(r)
                    val pair = TaskWrapping.wrapCompletion()
                    (other.repo as DatabaseCore).schedule(ReferenceAction(other, a, pair, 1))
                    val task = pair.task
                    // The same flag object goes to the completion listener and to the runner
                    // posted below, so both share one record of whether completion was handled.
                    val completed = Ref.BooleanRef()
                    task.addOnCompleteListener(CompletionListener(3, completed, e))
                    // The runner runs on the main thread 3000 ms after scheduling, with the flag,
                    // the task and the reply, whether or not the task has finished by then.
                    Handler(Looper.getMainLooper()).postDelayed(
                        TaskRunner(completed, task, e, 3), 3000L
                    )
                } catch (e2: Exception) {
                    // Failures are printed with their stack trace before the failed Result is
                    // delivered; only this branch logs in its catch.
                    println("Firebase Database setPriority error: " + e2.message)
                    e2.printStackTrace()
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            23 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as DatabaseReferenceRequest
                val e = ResultReply(callback, 13)
                try {
                    val other = P5.k_2.b(app).reference(request.path)
                    // The value is queued with the blank node as its priority; the reply is sent
                    // once the write completes.
                    other.onDisconnect().setValue(request.value, BlankNode.INSTANCE)
                        .addOnCompleteListener(CompletionListener(3, Ref.BooleanRef(), e))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            24 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as DatabaseReferenceRequest
                val e = ResultReply(callback, 9)
                try {
                    val other = P5.k_2.b(app).reference(request.path)
                    val other2 = other.onDisconnect()
                    val b = request.value
                    val priority = request.priority
                    val r = other2.path as NodePath
                    // A String or a number reaches the parser here; any other type becomes null.
                    val a = PriorityParser.parse(r, priority as? String ?: priority as? Number)
                    // The value is queued with the parsed priority, and the reply follows the
                    // returned task's completion. Unlike the setPriority branch, unsupported
                    // priority types reach the parser as null rather than as text.
                    other2.setValue(b, a).addOnCompleteListener(CompletionListener(3, Ref.BooleanRef(), e))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            25 -> {
                val args = message as List<*>
                val app = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as UpdateRequest
                val e = ResultReply(callback, 24)
                try {
                    val other = P5.k_2.b(app).reference(request.path)
                    val other2 = other.onDisconnect()
                    val b = request.value
                    val r = other2.path as NodePath
                    // parseUpdate runs before anything is scheduled, so an invalid update fails
                    // through the catch and nothing reaches the repo.
                    val a = Validation.parseUpdate(r, b)
                    val pair = TaskWrapping.wrapCompletion()
                    (other2.repo as DatabaseCore).schedule(RepoTask(other2, a, pair, b, 17, false))
                    val task = pair.task
                    // The reply is sent once the scheduled update completes.
                    task.addOnCompleteListener(CompletionListener(3, Ref.BooleanRef(), e))
                } catch (e2: Exception) {
                    e.deliver(Result.failure<Unit>(e2))
                }
            }
            27 -> {
                val results = ArrayList<Any?>()
                // This branch casts to ArrayList rather than List and has no try block. The
                // message must therefore be an ArrayList holding a nullable HostApp and a nullable
                // list.
                val args = message as ArrayList<*>
                val snapshot = args[0] as HostApp?
                val items = args[1] as List<*>?
                val e = ListReply(results, callback, 1)
                val executor: Executor = FlutterFirebasePlugin.cachedThreadPool
                // The work runs on the shared cached thread pool, so handleMessage returns before
                // the reply is sent.
                executor.execute(TaskRunner(snapshot, items, e, 11))
            }
            else -> {
                // Every variant not matched above, including 26 and any value below 10, ends up
                // here. It expects three entries, each nullable: a HostApp, a String key and a
                // HostRequest.
                val results = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val snapshot = args[0] as HostApp?
                val key = args[1] as String?
                val request = args[2] as HostRequest?
                val e = ValueReply(results, callback, 2)
                val executor: Executor = FlutterFirebasePlugin.cachedThreadPool
                // As in the previous branch, the request is handed to the cached thread pool and
                // answered later through the ValueReply, not on the calling thread.
                executor.execute(RequestTask(snapshot, key, e, request, 3))
            }
        }
    }
}
