/*
 * Serves several unrelated roles through four untyped fields. What each field means depends on the
 * constructor that filled it, and each method casts the fields to the role it needs, so a method
 * called on an instance built for another role fails with a ClassCastException. The messenger
 * constructors make it a named platform channel that encodes calls and messages, registers
 * handlers and can dispatch on a task queue. Other roles build a spannable string, record a
 * success or error result, keep a small buffer that feeds an event queue, and start app update
 * requests. One more role runs a mutex-guarded refresh that publishes a loaded record on an event
 * store.
 */
package unnamed

import android.content.Context
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.io.Serializable
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions

class ChannelBridge : ResultCallback {
    /**
     * Holds the channel name, the text to span, the monitor for publish, the lazy update client or
     * the refresh mutex; error overwrites it with "sqlite_error".
     */
    var channel: Any? = null
    /**
     * Holds the messenger, the whole-text locale tag, the bounded deque, the library locator, the
     * completion checked by refreshIfActive, or the error message.
     */
    var language: Any? = null
    /**
     * Holds the codec, the URL for buildSpannable, the analytics helper, the event store, or the
     * latest success result.
     */
    var updateManager: Any? = null
    /**
     * Holds the optional task queue, the span attribute list, the event queue, the options stored
     * by startUpdateFlow, or the error details.
     */
    var spans: Any? = null

    /**
     * Variant 6 sets up the library-locating role; every other variant builds the publishing role,
     * whose event queue gets a callback that refers back to this instance.
     */
    constructor(variant: Int) {
        when (variant) {
            6 -> {
                val locator = FlutterLibraryLocator()
                val helper = PlatformHelper()
                channel = HashSet<Any>()
                language = locator
                updateManager = helper
            }
            else -> {
                channel = Any()
                language = BoundedDeque()
                updateManager = CopyOnWriteArraySet<Any>()
                val callback = SwitchCallback(19, this)
                spans = EventQueue(callback, null, 1)
            }
        }
    }

    /**
     * The queue may be null, and then handlers are registered directly on the messenger instead of
     * on a queue.
     */
    constructor(messenger: ChannelMessenger, name: String?, codec: Any?, queue: PlatformHelper?) {
        language = messenger
        channel = name
        updateManager = codec
        spans = queue
    }

    /**
     * Uses the shared default codec and no task queue.
     */
    constructor(messenger: ChannelMessenger, name: String?) : this(messenger, name, DefaultCodec.instance, null)

    constructor()

    /**
     * Each call overwrites the previous result, so only the latest one is kept.
     */
    override fun success(result: Any?) {
        updateManager = result
    }

    /**
     * Returns null when there is no text. Attributes with type ordinal 0 become verbatim
     * text-to-speech spans, ordinal 1 becomes a locale span, and any other ordinal is skipped;
     * then a URL span and a locale span cover the whole text when those strings are set. For text
     * "Hi" and URL "u", the URL span runs from 0 to 2. All spans use flags 0.
     */
    fun buildSpannable(): SpannableString? {
        val text = channel as String? ?: return null
        val string = SpannableString(text)
        val attributes = spans as List<*>?
        if (attributes != null) {
            for (item in attributes) {
                val attribute = item as SpanAttribute
                val ordinal = attribute.type.ordinal
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        continue
                    }
                    // The cast relies on every ordinal 1 attribute being a LocaleSpanAttribute.
                    val locale = Locale.forLanguageTag((attribute as LocaleSpanAttribute).languageTag)
                    string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    continue
                }
                string.setSpan(TtsSpan.Builder<TtsSpan.Builder<*>>(TtsSpan.TYPE_VERBATIM).build(), attribute.start, attribute.end, 0)
            }
        }
        // An empty URL or locale tag is treated like null, so no whole-text span is added for it.
        val url = updateManager as String?
        if (url != null && url.isNotEmpty()) {
            string.setSpan(URLSpan(url), 0, text.length, 0)
        }
        val languageTag = language as String?
        if (languageTag != null && languageTag.isNotEmpty()) {
            val locale = Locale.forLanguageTag(languageTag)
            string.setSpan(LocaleSpan(locale), 0, text.length, 0)
        }
        return string
    }

    /**
     * First launches an "updateStart.update" analytics event on a background scheduler as a
     * separate run, so the update does not depend on it. Then it gets the client from the lazy
     * value and calls the service.
     */
    fun startUpdate(options: AppUpdateOptions): UpdateTask {
        val appUpdateType = options.appUpdateType
        val analytics = updateManager as UpdateAnalytics
        val event = AnalyticsEvent("updateStart.update", analytics.eventParams(appUpdateType))
        val action = AnalyticsAction(analytics, event, 0)
        val actionSource = SimpleSource(1, action)
        val scheduler = TaskSchedulers.background()
        TaskRunner.launch(ChainedSource(actionSource, scheduler), SimpleCallback.updateEventHandler)
        val client = (channel as LazyValue).get() as UpdateServiceClient
        val serviceSource = client.callService(ServiceCall(client, 1))
        val startCall = StartUpdateCall(client, appUpdateType, 2)
        // The service source and the start-update call are combined into one chained source,
        // delivered on a background scheduler and wrapped as the returned task.
        val chained = ChainedSource(serviceSource, startCall, 1)
        val resultScheduler = TaskSchedulers.background()
        return UpdateTasks.wrap(ChainedSource(chained, resultScheduler))
    }

    /**
     * Resumable state machine. Label 0 starts the work, label 1 resumes after EventStore.load, and
     * label 2 resumes after the serial runner ran RefreshBlock; any other label is an illegal
     * resume. A non-empty spans list picks the runner path, while a null or empty list loads
     * directly with false. Either way the EntryRecord is published on the owner's store and unit
     * is returned. A suspension returns the marker instead, and the call is entered again on
     * resume.
     */
    fun refresh(caller: CoroutineCaller): Any? {
        var owner: ChannelBridge = this
        val store = updateManager as EventStore
        val continuation: RefreshContinuation
        val existing = caller as? RefreshContinuation
        // A continuation coming back on resume carries the sign bit in its label, so a label of
        // Int.MIN_VALUE + 2 becomes 2 and the saved state is reused; any other caller gets a fresh
        // continuation wrapping it.
        if (existing != null && (existing.label and Int.MIN_VALUE) != 0) {
            existing.label = existing.label - Int.MIN_VALUE
            continuation = existing
        } else {
            continuation = RefreshContinuation(this, caller)
        }
        var result: Any? = continuation.result
        val label = continuation.label
        val record: EntryRecord
        if (label == 0) {
            // A failure carried in the incoming result is rethrown before any work starts.
            Results.checkFailure(result)
            val pending = spans as List<*>?
            val suspended = COROUTINE_SUSPENDED
            if (pending != null && pending.isNotEmpty()) {
                val runner = store.serialRunner()
                val block = RefreshBlock(store, this, null)
                // The owner is saved so that a resumed call publishes on the same instance's
                // store.
                continuation.owner = this
                continuation.label = 2
                result = runner.run(block, continuation)
                if (result == suspended) {
                    return suspended
                }
                record = result as EntryRecord
            } else {
                continuation.owner = this
                continuation.label = 1
                result = EventStore.load(store, false, continuation)
                if (result == suspended) {
                    return suspended
                }
                record = result as EntryRecord
            }
        } else if (label == 1) {
            owner = continuation.owner
            Results.checkFailure(result)
            record = result as EntryRecord
        } else {
            if (label != 2) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            owner = continuation.owner
            Results.checkFailure(result)
            record = result as EntryRecord
        }
        (owner.updateManager as EventStore).events.publish(record)
        return Unit
    }

    /**
     * Only the deque update runs under the monitor of the object in channel; the enqueue and flush
     * run after the lock is released.
     */
    fun publish(value: Any?) {
        synchronized(channel!!) {
            val buffer = language as BoundedDeque
            // When count is at least 1 and the deque is not empty, the oldest entry is dropped
            // before the new value is appended.
            if (buffer.count >= 1 && !buffer.isEmpty()) {
                buffer.removeFirst()
            }
            buffer.addLast(value)
        }
        (spans as EventQueue).enqueue(value)
        (spans as EventQueue).flush()
    }

    /**
     * The cast only checks that the instance has the library-locating role. mapLibraryName gives
     * "libflutter.so" on Android, and getDir with MODE_PRIVATE creates the "lib" directory if it
     * is missing.
     */
    fun getFlutterLibraryFile(context: Context): File {
        (language as FlutterLibraryLocator)
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), libraryName)
    }

    /**
     * Encodes the method name and arguments with the codec and sends them under the channel name.
     * Without a callback no reply adapter is attached.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: CallResult?) {
        (language as ChannelMessenger).send(channel as String, (updateManager as CallEncoder).encodeCall(DispatchEntry(18, method, arguments)), if (callback == null) null else ReplyAdapter(1, this, callback))
    }

    /**
     * Locale.US keeps digits and separators the same whatever the device locale. The message is
     * formatted even when spans is null and is then dropped.
     */
    fun log(format: String, vararg args: Any?) {
        val message = String.format(Locale.US, format, *args)
        if (spans as Diagnostics? != null) {
            FlutterJNI.a(message)
        }
    }

    /**
     * Records an error under the fixed code "sqlite_error", reusing channel, language and spans
     * for the code, message and details.
     */
    override fun error(details: Any?, message: String?) {
        channel = "sqlite_error"
        language = message
        spans = details
    }

    /**
     * Refreshes at most once per completion. It returns at once if the completion in language is
     * no longer incomplete; otherwise it locks the mutex, checks again, refreshes and completes
     * with unit. Label 1 resumes after the lock and label 2 after the refresh. Once held, the
     * mutex is unlocked on every path, failures included. If two callers both see an incomplete
     * state, the second gets the lock after the first has completed it, and it only unlocks.
     */
    fun refreshIfActive(caller: CoroutineCaller): Any? {
        try {
            var owner: ChannelBridge = this
            val continuation: RefreshIfActiveContinuation
            val existing = caller as? RefreshIfActiveContinuation
            // Same resume detection as refresh: the sign bit marks a continuation that is being
            // resumed.
            if (existing != null && (existing.label and Int.MIN_VALUE) != 0) {
                existing.label = existing.label - Int.MIN_VALUE
                continuation = existing
            } else {
                continuation = RefreshIfActiveContinuation(this, caller)
            }
            val result = continuation.result
            val label = continuation.label
            val suspended = COROUTINE_SUSPENDED
            var mutex: AsyncMutex
            // set once the refresh has run and only the completion is left
            var refreshed = false
            if (label != 0) {
                if (label != 1) {
                    if (label == 2) {
                        mutex = continuation.mutex
                        owner = continuation.owner
                        // A failed refresh still releases the mutex before the failure propagates.
                        try {
                            Results.checkFailure(result)
                        } catch (failure: Throwable) {
                            mutex.unlock(null)
                            throw failure
                        }
                        refreshed = true
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    mutex = continuation.mutex
                    owner = continuation.owner
                    Results.checkFailure(result)
                }
            } else {
                Results.checkFailure(result)
                val completion = language as CompletableResult
                // Fast path without locking: any state that is not incomplete means there is
                // nothing left to do.
                if (JobStates.stateUpdater.get(completion) !is IncompleteState) {
                    return Unit
                }
                mutex = channel as AsyncMutex
                continuation.owner = this
                continuation.mutex = mutex
                continuation.label = 1
                // Owner and mutex are saved before locking so that a resumed call finds them
                // again.
                if (mutex.lock(continuation) == suspended) {
                    return suspended
                }
            }
            if (!refreshed) {
                try {
                    val completion = owner.language as CompletableResult
                    // Second check under the lock, because another caller may have completed it
                    // while this one waited.
                    if (JobStates.stateUpdater.get(completion) is IncompleteState) {
                        continuation.owner = owner
                        continuation.mutex = mutex
                        continuation.label = 2
                        if (owner.refresh(continuation) == suspended) {
                            return suspended
                        }
                        refreshed = true
                    }
                } catch (failure: Throwable) {
                    mutex.unlock(null)
                    throw failure
                }
                // Nothing was refreshed, so the lock is released without completing.
                if (!refreshed) {
                    mutex.unlock(null)
                    return Unit
                }
            }
            // Completing with unit sends later calls down the fast path.
            try {
                (owner.language as CompletableResult).complete(Unit)
            } catch (failure: Throwable) {
                mutex.unlock(null)
                throw failure
            }
            mutex.unlock(null)
            return Unit
        } catch (undeclared: Throwable) {
            // Any throwable escaping the state machine is rethrown unchanged.
            throw rethrow(undeclared)
        }
    }

    /**
     * Same send path as invokeMethod, but it encodes a single Serializable with the message
     * encoder.
     */
    fun sendMessage(serializable: Serializable, reply: ReplyReceiver?) {
        (language as ChannelMessenger).send(channel as String, (updateManager as MessageEncoder).encodeMessage(serializable), if (reply == null) null else ReplyAdapter(0, this, reply))
    }

    /**
     * Wraps a non-null handler in a dispatch entry bound to this instance and passes a null
     * handler through as null. When a task queue was given, registration goes through
     * setHandlerOnQueue with that queue.
     */
    fun setMessageHandler(handler: IncomingHandler?) {
        val name = channel as String
        val queue = spans as PlatformHelper?
        val messenger = language as ChannelMessenger
        if (queue != null) {
            messenger.setHandlerOnQueue(name, if (handler != null) DispatchEntry(this, handler, 5, false) else null, queue)
            return
        }
        messenger.setHandler(name, if (handler != null) DispatchEntry(this, handler, 5, false) else null)
    }

    /**
     * Same registration as setMessageHandler for method-call handlers; only the number given to
     * the dispatch entry differs.
     */
    fun setMethodCallHandler(handler: CallHandler?) {
        val name = channel as String
        val queue = spans as PlatformHelper?
        val messenger = language as ChannelMessenger
        if (queue != null) {
            messenger.setHandlerOnQueue(name, if (handler != null) DispatchEntry(this, handler, 20, false) else null, queue)
            return
        }
        messenger.setHandler(name, if (handler != null) DispatchEntry(this, handler, 20, false) else null)
    }

    /**
     * Stores the options in spans. The returned task fails at once, with the reason reported to
     * analytics, when availability is not 2 or the info object was already used. Otherwise an
     * "updateStart.request" event is launched and the chain depends on the update type. Type 1
     * runs the info call without a service call, type 2 hands the info call to callService, and
     * any other type calls the service and then chains the info call.
     */
    fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): UpdateTask {
        val clientLazy = channel as LazyValue
        val analytics = updateManager as UpdateAnalytics
        spans = options
        val source: TaskSource
        if (info.updateAvailability != 2) {
            analytics.reportError(options.appUpdateType, "update not available")
            val callback = SimpleCallback(1, 17)
            source = SimpleSource(0, callback)
        } else if (info.`isUsed$sdk_public_appupdate_release`()) {
            analytics.reportError(options.appUpdateType, "AppUpdateInfo object is already used. Call the method getAppUpdateInfo() again")
            val callback = SimpleCallback(1, 18)
            source = SimpleSource(0, callback)
        } else {
            val appUpdateType = options.appUpdateType
            val event = AnalyticsEvent("updateStart.request", analytics.eventParams(appUpdateType))
            val action = AnalyticsAction(analytics, event, 3)
            val actionSource = SimpleSource(1, action)
            val scheduler = TaskSchedulers.background()
            TaskRunner.launch(ChainedSource(actionSource, scheduler), SimpleCallback.requestEventHandler)
            val requestedType = options.appUpdateType
            if (requestedType != 1) {
                if (requestedType != 2) {
                    val client = clientLazy.get() as UpdateServiceClient
                    val serviceSource = client.callService(ServiceCall(client, 2))
                    val infoCall = UpdateInfoCall(client, info, 3)
                    val chained = ChainedSource(serviceSource, infoCall, 1)
                    val resultScheduler = TaskSchedulers.background()
                    source = ChainedSource(chained, resultScheduler)
                } else {
                    val client = clientLazy.get() as UpdateServiceClient
                    val serviceSource = client.callService(UpdateInfoCall(client, info, 2))
                    val resultScheduler = TaskSchedulers.background()
                    val chained = ChainedSource(serviceSource, resultScheduler)
                    source = SimpleSource(2, chained)
                }
            } else {
                val client = clientLazy.get() as UpdateServiceClient
                val infoCall = UpdateInfoCall(client, info, 1)
                val infoSource = SimpleSource(0, infoCall)
                val resultScheduler = TaskSchedulers.background()
                source = ChainedSource(infoSource, resultScheduler)
            }
        }
        return UpdateTasks.wrap(source)
    }

    /**
     * The Nothing return type lets callers write throw rethrow(...) as a terminating expression.
     */
    private fun rethrow(thrown: Throwable): Nothing {
        throw thrown
    }
}
