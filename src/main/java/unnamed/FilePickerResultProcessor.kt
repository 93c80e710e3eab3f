/*
 * Runs one of two suspend bodies, chosen by variant. Variant 0 takes the next number from the
 * event store's runner counter as the holder's id, passes the stored value to a collector that may
 * suspend, and can publish an entry record. Variant 1 turns a file-picker activity result into a
 * success payload or an error code on the picker result, taking persistable URI permissions as the
 * settings ask. invoke builds a fresh instance through create, which copies the configuration, and
 * then runs invokeSuspend. Fields are shared between variants: index is the step label in variant
 * 0 and the resolve index in variant 1.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.DocumentsContract
import android.util.Log
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class FilePickerResultProcessor : SuspendBlock, BinaryFunction {
    /**
     * 0 selects the id-and-collect body and 1 the picker-result body; each constructor fixes it.
     */
    val variant: Int
    /**
     * Variant 1 keeps the result intent here; variant 0 keeps the id holder here only across a
     * suspension and clears it afterwards.
     */
    var data: Any?
    val target: Any?
    var options: Any?
    val activity: Any?
    var index: Int = 0
    /**
     * Variant 1 passes it to addPickedFile for each file; variant 0 publishes an entry record only
     * when it is set.
     */
    val shouldEmit: Boolean
    /**
     * In variant 1 this is the picker mode string, where "dir" selects directory handling; in
     * variant 0 it is the event store that supplies the counter and the events.
     */
    val mode: Any?

    constructor(intent: Intent?, result: PickerResult, settings: HashMap<*, *>?, activity: Activity?, index: Int, shouldEmit: Boolean, mode: String?, completion: CoroutineFrame?) : super(2, completion) {
        variant = 1
        data = intent
        target = result
        options = settings
        this.activity = activity
        this.index = index
        this.shouldEmit = shouldEmit
        this.mode = mode
    }

    /**
     * Variant 0 keeps the value to collect in activity; the collector is put into options later by
     * create.
     */
    constructor(holder: IdHolder, store: EventStore, value: Any?, shouldEmit: Boolean, completion: CoroutineFrame?) : super(2, completion) {
        variant = 0
        target = holder
        mode = store
        activity = value
        this.shouldEmit = shouldEmit
        data = null
        options = null
    }

    companion object {
        /**
         * Takes a grant only when the lifetime grant was asked for and autoPersist is on, and then
         * activity must be non-null. A SecurityException from the resolver is logged and
         * swallowed, so the picked files are still processed.
         */
        fun takePersistablePermission(lifetimeGrant: Boolean, autoPersist: Boolean, readWrite: Boolean, activity: Activity?, uri: Uri) {
            if (lifetimeGrant && autoPersist) {
                val flags = if (readWrite) {
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                } else {
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                try {
                    activity!!.contentResolver.takePersistableUriPermission(uri, flags)
                    return
                } catch (e: SecurityException) {
                    Log.e("FilePickerUtils", "Failed to take persistable URI permission for $uri", e)
                    return
                }
            }
        }
    }

    /**
     * Variant 0 returns whatever the body returns, including the suspension marker; variant 1 runs
     * the body and always returns unit.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        return when (variant) {
            0 -> {
                val collector = value as ValueCollector
                (create(completion as CoroutineFrame?, collector) as FilePickerResultProcessor).invokeSuspend(Unit)
            }
            else -> {
                val scope = value as TaskScope
                (create(completion as CoroutineFrame?, scope) as FilePickerResultProcessor).invokeSuspend(Unit)
                Unit
            }
        }
    }

    /**
     * Builds a new instance with the same configuration bound to completion. Variant 0 keeps the
     * incoming collector in options, while variant 1 ignores the incoming scope.
     */
    override fun create(completion: CoroutineFrame?, value: Any?): CoroutineFrame {
        return when (variant) {
            0 -> {
                val block = FilePickerResultProcessor(target as IdHolder, mode as EventStore, activity, shouldEmit, completion)
                block.options = value
                block
            }
            else -> FilePickerResultProcessor(data as Intent?, target as PickerResult, options as HashMap<*, *>?, activity as Activity?, index, shouldEmit, mode as String?, completion)
        }
    }

    /**
     * In variant 0, label 0 assigns the id and calls the collector, label 1 resumes with an id
     * value, and label 2 resumes after the collector. Both paths end in the optional publish.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (variant) {
            0 -> {
                val store = mode as EventStore
                val holder = target as IdHolder
                var state = index
                val suspended = COROUTINE_SUSPENDED
                var idHolder: IdHolder
                val collector: ValueCollector
                var idValue: Any?
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            Results.checkFailure(result)
                        } else {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                    } else {
                        // Restores the holder and collector saved before suspending; the resumed
                        // number becomes the id.
                        idHolder = data as IdHolder
                        collector = options as ValueCollector
                        Results.checkFailure(result)
                        idValue = result
                        idHolder.id = (idValue as Number).toInt()
                        options = null
                        data = null
                        index = 2
                        if (collector.accept(activity, this) == suspended) {
                            return suspended
                        }
                    }
                } else {
                    Results.checkFailure(result)
                    collector = options as ValueCollector
                    val runner = store.serialRunner()
                    options = collector
                    data = holder
                    index = 1
                    // incrementAndGet gives each call a new, increasing number per runner, so a
                    // counter at 4 yields id 5.
                    idValue = (runner.state.counter as AtomicInteger).incrementAndGet()
                    idHolder = holder
                    idHolder.id = (idValue as Number).toInt()
                    data = null
                    options = null
                    index = 2
                    if (collector.accept(activity, this) == suspended) {
                        return suspended
                    }
                }
                if (shouldEmit) {
                    // The record carries the value, its hash code or 0 when the value is null, and
                    // the assigned id.
                    store.events.publish(EntryRecord(activity, activity?.hashCode() ?: 0, holder.id))
                }
                return Unit
            }
            else -> {
                val hostActivity = activity as Activity?
                val settings = options as HashMap<*, *>?
                val pickerResult = target as PickerResult
                Results.checkFailure(result)
                // A null intent is reported as unknown_activity.
                val resultIntent = data as Intent?
                if (resultIntent == null) {
                    pickerResult.error("unknown_activity", "Unknown activity error, please fill an issue.")
                } else {
                    // Settings defaults: a missing grant or access means no lifetime grant and
                    // read-only, and a missing or non-Boolean autoPersist means true. Settings
                    // with only grant "lifetime" give lifetimeGrant true, autoPersist true and
                    // readWrite false, so permissions are taken with flag 1.
                    val grant = settings?.get("grant") as? String
                    val access = settings?.get("access") as? String
                    val autoPersist = settings?.get("autoPersist") as? Boolean ?: true
                    val lifetimeGrant = grant == "lifetime"
                    val readWrite = access == "readWrite"
                    // Passed on to addPickedFile; in dir mode it decides between returning the
                    // tree URI string and a resolved path.
                    val hasSettings = settings != null
                    val list = ArrayList<Any?>()
                    try {
                        // Clip data is checked first, then a single data URI, and only then the
                        // selectedItems extra.
                        if (resultIntent.clipData != null) {
                            val clipData = resultIntent.clipData!!
                            val itemCount = clipData.itemCount
                            for (i in 0 until itemCount) {
                                val uri = clipData.getItemAt(i).uri
                                // Permission is taken on the raw URI, and the URI resolved with
                                // index is the one added to the list.
                                takePersistablePermission(lifetimeGrant, autoPersist, readWrite, hostActivity, uri)
                                val resolvedUri = PlatformHelper.resolveUri(hostActivity, uri, index)
                                PlatformHelper.addPickedFile(hostActivity, resolvedUri, shouldEmit, list, hasSettings, readWrite)
                            }
                            // Succeeds with the list even when no file could be added.
                            pickerResult.success(list)
                        } else if (resultIntent.data != null) {
                            val dataUri = resultIntent.data!!
                            val uri = PlatformHelper.resolveUri(hostActivity, dataUri, index)
                            // In dir mode, when settings exist, the tree URI string is returned
                            // unchanged. Otherwise the tree is turned into its root document URI
                            // and mapped to a directory path, and a null path is reported as
                            // unknown_path.
                            if ((mode as String) == "dir") {
                                takePersistablePermission(lifetimeGrant, autoPersist, readWrite, hostActivity, dataUri)
                                if (settings != null) {
                                    pickerResult.success(dataUri.toString())
                                } else {
                                    val documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
                                    val path = PlatformHelper.getDirectoryPath(hostActivity, documentUri)
                                    if (path != null) {
                                        pickerResult.success(path)
                                    } else {
                                        pickerResult.error("unknown_path", "Failed to retrieve directory path.")
                                    }
                                }
                            } else {
                                takePersistablePermission(lifetimeGrant, autoPersist, readWrite, hostActivity, dataUri)
                                // For a single file, an empty list after addPickedFile is reported
                                // as unknown_path rather than as an empty success.
                                PlatformHelper.addPickedFile(hostActivity, uri, shouldEmit, list, hasSettings, readWrite)
                                if (list.isNotEmpty()) {
                                    pickerResult.success(list)
                                } else {
                                    pickerResult.error("unknown_path", "Failed to retrieve path.")
                                }
                            }
                        } else {
                            val extras = resultIntent.extras
                            // Without the selectedItems extra the result is reported as
                            // unknown_activity.
                            if (extras != null && extras.containsKey("selectedItems")) {
                                // From API 33 the list is read through ParcelableLists; older
                                // versions use the untyped getParcelableArrayList.
                                val selectedItems: ArrayList<*>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    ParcelableLists.readSelectedItems(extras)
                                } else {
                                    extras.getParcelableArrayList<Parcelable>("selectedItems")
                                }
                                if (selectedItems != null) {
                                    val selectedUris = ArrayList<Any?>()
                                    // Items that are not Uri instances are dropped.
                                    for (item in selectedItems) {
                                        if (item is Uri) {
                                            selectedUris.add(item)
                                        }
                                    }
                                    for (item in selectedUris) {
                                        val uri = item as Uri
                                        takePersistablePermission(lifetimeGrant, autoPersist, readWrite, hostActivity, uri)
                                        PlatformHelper.addPickedFile(hostActivity, uri, shouldEmit, list, hasSettings, readWrite)
                                    }
                                }
                                // Succeeds even when the extra held no list, giving an empty list.
                                pickerResult.success(list)
                            } else {
                                pickerResult.error("unknown_activity", "Unknown activity error, please fill an issue.")
                            }
                        }
                    } catch (e: OutOfMemoryError) {
                        // OutOfMemoryError is an Error, not an Exception, so it needs its own
                        // catch to be reported as out_of_memory.
                        Log.e("FilePickerUtils", "Out of memory while processing selected files.", e)
                        pickerResult.error("out_of_memory", "Selected files are too large to load into memory. Disable withData or use withReadStream.")
                    } catch (e: Exception) {
                        // Any other exception becomes file_picker_error, with "Unknown error" when
                        // it has no message.
                        val message = e.message
                        pickerResult.error("file_picker_error", message ?: "Unknown error")
                    }
                }
                return Unit
            }
        }
    }
}
