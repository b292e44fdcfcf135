/*
 * Each instance plays one role, picked by the integer kind its constructor sets; the primary and
 * secondary fields hold the objects that role needs. Most methods cast those fields to the types
 * their role expects without checking kind, so a method must only be called on an instance built
 * for its role. Only execute, subscribe, toString and unregister branch on kind. The roles shown
 * include measurement trigger retries, analytics event routing, action-mode callbacks, review
 * requests, crash-report markers and cached reports, fragment lifecycle forwarding, event-stream
 * buffering, call-state broadcasts, picking instance factories for reflective object creation,
 * bounded view search and loader dumps. subscribe and unregister change the two fields after
 * construction; the other methods only read them or the objects they point to.
 */
package app.bridge

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import android.os.RemoteException
import android.telephony.TelephonyManager
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import actionmodes.ActionModeBase
import appcompat.CompatDelegate
import appcompat.FadeListener
import callstate.CallStatus
import channels.EventEmitter
import channels.EventStreamHandler
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.measurement.c2_2
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService
import compat.PermissionCompat
import constructors.AccessFilters
import constructors.ConstructorFactory
import constructors.ContainerFactory
import constructors.DefaultContainerFactory
import constructors.FailingFactory
import constructors.InstanceFactory
import crashlytics.CrashController
import crashlytics.SendCallback
import creation.EmptyExtras
import creation.MutableExtras
import dataflow.AssembledService
import dataflow.ServiceConfig
import dataflow.ServiceDefaults
import debug.ClassTags
import emoji.EditTextWatcher
import emoji.WatcherEditableFactory
import events.AnalyticsReceiver
import flows.FlowReceiver
import flows.FlowSource
import flows.MappedSource
import flows.MappingReceiver
import fragments.FragmentEntry
import fragments.FragmentStack
import inject.Dependency
import inputchannel.InputChannel
import layout.BoundFlags
import layout.BoundsCallback
import listeners.RegistryListener
import loaderstate.LoaderInfo
import loaderstate.LoaderViewModel
import loading.MultiProvider
import menus.MenuModel
import menus.MenuWrapper
import messaging.MessengerCompat
import messaging.RpcClient
import messaging.RpcContinuations
import messaging.RpcExecutors
import persistence.FileStore
import persistence.ReportPersistence
import phonestate.CallStateReceiver
import playservice.ServiceCall
import playservice.ServiceConnector
import plugin.PluginBinding
import providers.ValueProvider
import reflection.TypeRef
import reflectutil.ReflectionSupport
import registry.ListenerRegistry
import review.ReviewClient
import review.ReviewException
import review.ReviewRequest
import reviewerrors.ReviewErrors
import shared.AppSettings
import shared.PlayLogger
import tasks.CompletableTask
import tasks.CompletionListener
import tasks.PendingTask
import tasks.SuccessStep
import tasks.TaskContinuation
import tasks.TaskSource
import tasks.Tasks
import textinput.InputSupport
import textinput.InputView
import transforms.ValueMapper
import viewcompat.InsetsSupport
import viewcompat.ViewSupport
import wrappers.CallbackAdapter

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.EnumMap
import java.util.EnumSet
import java.util.Locale
import java.util.Queue
import java.util.SortedMap
import java.util.SortedSet
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Multi-purpose adapter; [kind] selects the role an instance plays and
 * decides how [primary] and [secondary] are interpreted.
 */
@Suppress("UNCHECKED_CAST")
class DispatchAdapter : FlowSource, EventStreamHandler, ValueProvider, CompletionListener, TaskContinuation, SuccessStep {
    /**
     * Fixed at construction. Only execute, subscribe, toString and unregister read it; other
     * methods assume their role from the way they are called.
     */
    @JvmField
    val kind: Int

    /**
     * Role-specific object. subscribe replaces it for kind 8, and the kind-only constructor may
     * fill it with an event buffer or a counter.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second role-specific object. For non-8 kinds, subscribe sets it to the current observer and
     * unregister clears it.
     */
    @JvmField
    var secondary: Any? = null

    constructor(kind: Int, primary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = null
    }

    /**
     * The flag argument is not stored, so both fields start null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
        this.primary = null
        this.secondary = null
    }

    constructor(primary: Any?, kind: Int, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * The arguments are stored crosswise: the first goes into secondary and the second into
     * primary.
     */
    constructor(primary: Any?, secondary: Any?, kind: Int, pair: Boolean) {
        this.kind = kind
        this.primary = secondary
        this.secondary = primary
    }

    /**
     * Kind 17 with both fields null. The kind-only constructor with 17 sets secondary to false
     * instead.
     */
    constructor(s: Boolean) {
        this.kind = 17
        this.primary = null
        this.secondary = null
    }

    /**
     * Kind 19. The listener wrapping this is added before primary is set, so during addListener
     * primary is still null; primary then becomes an empty HashSet and secondary holds the next
     * adapter.
     */
    constructor(registry: ListenerRegistry, next: DispatchAdapter?) {
        this.kind = 19
        this.secondary = next
        registry.addListener(RegistryListener(this))
        this.primary = HashSet<Any?>()
    }

    constructor(worker: MeasurementWorker, name: String?) {
        this.kind = 0
        this.primary = name
        this.secondary = worker
    }

    /**
     * Kind 1, the role used by handleTriggerError and saveUriSources. They read the trigger entry
     * from primary and the registrar from secondary.
     */
    constructor(registrar: TriggerRegistrar, entry: TriggerUri?) {
        this.kind = 1
        this.primary = entry
        this.secondary = registrar
    }

    constructor(host: ListenerHost) {
        this.kind = 2
        this.secondary = host
        this.primary = null
    }

    /**
     * Kind 23. The binder's interface descriptor decides which messenger wrapper is built, so
     * exactly one of the two fields ends up non-null.
     */
    @Throws(RemoteException::class)
    constructor(binder: IBinder) {
        this.kind = 23
        val descriptor = binder.interfaceDescriptor
        if (descriptor == "android.os.IMessenger") {
            this.primary = Messenger(binder)
            this.secondary = null
        } else {
            // Any descriptor other than the two accepted ones is logged, and RemoteException is
            // thrown so that no instance without a messenger is returned.
            if (descriptor != "com.google.android.gms.iid.IMessengerCompat") {
                Log.w("MessengerIpcClient", "Invalid interface descriptor: $descriptor")
                throw RemoteException()
            }
            this.secondary = MessengerCompat(binder)
            this.primary = null
        }
    }

    /**
     * Kind 10. requestInAppReview reads the client from primary; secondary gets a handler bound to
     * the main looper.
     */
    constructor(client: ReviewClient?) {
        this.kind = 10
        this.secondary = Handler(Looper.getMainLooper())
        this.primary = client
    }

    constructor(service: AppMeasurementDynamiteService, listener: com.google.android.gms.internal.measurement.M_2?) {
        this.kind = 3
        this.secondary = service
        this.primary = listener
    }

    constructor(name: String?, data: c2_2?, factory: ContainerFactory?) {
        this.kind = 25
        this.primary = name
        this.secondary = data
    }

    /**
     * Kind 8. primary stays null until subscribe stores a CallStateReceiver there, which
     * unregister later expects to find.
     */
    constructor(binding: PluginBinding?) {
        this.kind = 8
        this.primary = null
        this.secondary = binding
    }

    /**
     * Kind 7, used by the dispatch methods. The copy-on-write list gives them an iterator over a
     * snapshot, so a concurrent add during a dispatch cannot make the iteration throw.
     */
    constructor(fragmentManager: FragmentStack) {
        this.kind = 7
        this.primary = fragmentManager
        this.secondary = CopyOnWriteArrayList<Any?>()
    }

    /**
     * Kind 16. On API 33 and above the view is configured first. The channel's handler is set to
     * this only after both fields are assigned, so a handler call sees them populated.
     */
    constructor(view: InputView, inputMethodManager: InputMethodManager?, channel: InputChannel) {
        this.kind = 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            InputSupport.configure(view)
        }
        this.secondary = view
        this.primary = inputMethodManager
        channel.handler = this
    }

    /**
     * Kind 13. Fetches the LoaderViewModel stored in the store under the provider's default key,
     * which is the fixed prefix followed by the class's canonical name, or creates one and puts it
     * there; dump and toString rely on this.
     */
    constructor(owner: androidx.lifecycle.LifecycleOwner?, store: androidx.lifecycle.ViewModelStore) {
        this.kind = 13
        this.primary = owner
        val defaultCreationExtras = EmptyExtras.instance
        // Local and anonymous classes have no canonical name, and such a name cannot form a key,
        // so construction fails.
        val className = LoaderViewModel::class.java.canonicalName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:$className"
        val modelClass = LoaderViewModel::class.java
        val models = store.map
        var viewModel = models.get(key)
        // An existing entry is reused only if it is already a LoaderViewModel; a missing entry or
        // one of another type gets replaced.
        if (!modelClass.isInstance(viewModel)) {
            val extras: ExtrasBase = MutableExtras(defaultCreationExtras)
            extras.extraMap[androidx.lifecycle.ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY] = key
            viewModel = try {
                LoaderViewModel()
            } catch (err: AbstractMethodError) {
                LoaderViewModel()
            }
            // put returns whatever was stored under the key before. That object is cleared so it
            // releases its resources before it is dropped.
            val oldViewModel = models.put(key, viewModel)
            if (oldViewModel != null) {
                oldViewModel.clear()
            }
        }
        this.secondary = viewModel as LoaderViewModel
    }

    /**
     * Kind-only construction. Kind 17 sets secondary to false, kind 29 gets two fresh
     * AtomicInteger counters, and every other kind gets an empty list in primary, which subscribe
     * uses as the buffer of pending events.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            17 -> {
                this.secondary = false
            }
            29 -> {
                this.primary = AtomicInteger()
                this.secondary = AtomicInteger()
            }
            else -> {
                this.primary = ArrayList<Any?>()
            }
        }
    }

    /**
     * Kind 20. One BoundFlags object is created here and reused for every child examined by
     * findViewWithinBounds; its flags start at 0.
     */
    constructor(callback: BoundsCallback?) {
        this.kind = 20
        this.primary = callback
        val flags = BoundFlags()
        flags.flags = 0
        this.secondary = flags
    }

    /**
     * Kind 6. The single animator is wrapped in a new AnimatorSet held in secondary.
     */
    constructor(animator: Animator) {
        this.kind = 6
        this.primary = null
        val set = AnimatorSet()
        this.secondary = set
        set.play(animator)
    }

    /**
     * Kind 4. The watcher is attached to the text field, and the field is then given the shared
     * editable factory.
     */
    constructor(editText: EditText) {
        this.kind = 4
        this.primary = editText
        val watcher = EditTextWatcher(editText)
        this.secondary = watcher
        editText.addTextChangedListener(watcher)
        // Double-checked creation. The outer check skips the lock once the factory exists, and the
        // inner check stops two threads that both passed the outer check from each creating and
        // installing a factory.
        if (WatcherEditableFactory.instance == null) {
            synchronized(WatcherEditableFactory.lock) {
                if (WatcherEditableFactory.instance == null) {
                    val factory = WatcherEditableFactory()
                    try {
                        // The class is loaded without running its static initializers (initialize
                        // is false). If the lookup fails, watcherClass keeps its earlier value and
                        // the factory is still installed.
                        WatcherEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher",
                            false,
                            WatcherEditableFactory::class.java.classLoader
                        )
                    } catch (ignored: Throwable) {
                        // The watcher class is optional.
                    }
                    WatcherEditableFactory.instance = factory
                }
            }
        }
        // Every text field set up this way receives the same shared factory instance.
        editText.setEditableFactory(WatcherEditableFactory.instance)
    }

    companion object {
        @JvmStatic
        fun checkInstantiable(rawType: Class<*>): String? {
            val modifiers = rawType.getModifiers()
            if (Modifier.isInterface(modifiers)) {
                return "Interfaces can't be instantiated! Register an InstanceCreator or a TypeAdapter for this type. Interface name: " + rawType.getName()
            }
            if (Modifier.isAbstract(modifiers)) {
                return "Abstract classes can't be instantiated! Adjust the R8 configuration or register an InstanceCreator or a TypeAdapter for this type. Class name: " + rawType.getName() + "\nSee " + "https://github.com/google/gson/blob/main/Troubleshooting.md#" + "r8-abstract-class"
            }
            return null
        }
    }

    /**
     * Sorts a failed trigger registration into one of the three categories, then acts on it.
     * Without the classification flag, every error falls into category 2. With it: a null message
     * gives 2; an IllegalStateException whose message contains "Background" gives 1 and marks
     * background restriction; a SecurityException whose message does not end in READ_DEVICE_CONFIG
     * gives 3; anything else gives 2.
     */
    fun handleTriggerError(e: Throwable) {
        val registrar = secondary as TriggerRegistrar
        registrar.checkThread()
        // The in-progress marker is cleared first, so a new registration can begin once this error
        // is handled.
        registrar.registering = false
        val runtime = registrar.runtime
        // 1: retry later, 2: retry with a growing delay, 3: drop the URI
        val category = if (runtime.config.isEnabled(null, MeasurementFlags.TRIGGER_ERROR_CLASSIFICATION)) {
            val message = e.message
            // Reset before classifying, so only the current error can set background restriction.
            registrar.backgroundRestricted = false
            if (message == null) {
                2
            } else if (e is IllegalStateException || message.contains("garbage collected") || e.javaClass.simpleName == "ServiceUnavailableException") {
                if (message.contains("Background")) {
                    registrar.backgroundRestricted = true
                }
                1
            } else if (e is SecurityException && !message.endsWith("READ_DEVICE_CONFIG")) {
                3
            } else {
                2
            }
        } else {
            2
        }
        val entry = primary as TriggerUri?
        val log = runtime.log
        when (category) {
            // Category 1 puts the entry back in the queue and resets the delay to 1, but schedules
            // no retry here.
            1 -> {
                MeasurementRuntime.checkLogReady(log)
                val appId = MeasurementLog.arg(runtime.identity().appId())
                val error = MeasurementLog.arg(e.toString())
                log.warning.log(appId, error, "registerTriggerAsync failed with retriable error. Will try later. App ID, throwable")
                registrar.retryDelaySeconds = 1
                registrar.pendingTriggers().add(entry)
            }

            // Category 2 puts the entry back, then backs off exponentially. With a maximum of 8,
            // delay 1 schedules a retry after 1000 ms and doubles to 2, then 2000 ms to 4, then
            // 4000 ms to 8, then 8000 ms to 16. The next failure sees 16 greater than 8, resets
            // the delay to 1 and returns without scheduling.
            2 -> {
                registrar.pendingTriggers().add(entry)
                if (registrar.retryDelaySeconds > (MeasurementFlags.TRIGGER_MAX_RETRY_DELAY.get(null) as Int)) {
                    registrar.retryDelaySeconds = 1
                    MeasurementRuntime.checkLogReady(log)
                    val appId = MeasurementLog.arg(runtime.identity().appId())
                    val error = MeasurementLog.arg(e.toString())
                    log.warning.log(appId, error, "registerTriggerAsync failed. May try later. App ID, throwable")
                    return
                }
                MeasurementRuntime.checkLogReady(log)
                val appId = MeasurementLog.arg(runtime.identity().appId())
                val delay = MeasurementLog.arg(registrar.retryDelaySeconds.toString())
                val error = MeasurementLog.arg(e.toString())
                log.warning.logWith("registerTriggerAsync failed. App ID, delay in seconds, throwable", appId, delay, error)
                // The delayed runner is created once, on the first category-2 failure, and reused
                // for every later retry.
                if (registrar.retryTask == null) {
                    registrar.retryTask = DelayedRunner(registrar, runtime, 1)
                }
                registrar.retryTask.schedule(registrar.retryDelaySeconds * 1000L)
                registrar.retryDelaySeconds *= 2
            }

            else -> {
                // Category 3 does not put the entry back. It records the entry's source timestamp,
                // resets the delay and moves on to the next trigger.
                MeasurementRuntime.checkLogReady(log)
                val appId = MeasurementLog.arg(runtime.identity().appId())
                log.error.log(appId, e, "registerTriggerAsync failed. Dropping URI. App ID, Throwable")
                saveUriSources()
                registrar.retryDelaySeconds = 1
                registrar.registerNextTrigger()
            }
        }
    }

    /**
     * Routes an analytics event by the "_o" origin parameter. The value "clx" goes to the receiver
     * in primary; any other value, or no params at all (replaced by an empty Bundle, so the origin
     * is null), goes to the receiver in secondary. A bundle with no "name" is only logged, and a
     * null receiver drops the event.
     */
    fun onAnalyticsMessage(id: Int, bundle: Bundle) {
        val message = String.format(
            Locale.US,
            "Analytics listener received message. ID: %d, Extras: %s",
            id,
            bundle
        )
        // The message above is built even when verbose logging is off.
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", message, null)
        }
        val eventName = bundle.getString("name")
        if (eventName != null) {
            var params = bundle.getBundle("params")
            if (params == null) {
                params = Bundle()
            }
            val receiver: AnalyticsReceiver? = if (("clx" == params.getString("_o")))
                primary as CallbackAdapter?
            else
                secondary as com.dexterous.flutterlocalnotifications.KindedHandler?
            receiver?.onEvent(eventName, params)
        }
    }

    /**
     * Requests new insets for the sub-decor, then passes wrapped versions of the mode and the menu
     * to the platform callback. Menu wrappers are cached per menu in the adapter, so repeated
     * prepare calls for the same menu reuse one wrapper.
     */
    fun onPrepareActionMode(mode: ActionModeBase, menu: MenuModel): Boolean {
        val subDecor = (secondary as CompatDelegate).subDecor
        InsetsSupport.requestApplyInsets(subDecor)
        val adapter = primary as CallbackAdapter
        val wrapped = adapter.wrap(mode)
        val menus = adapter.menus
        var wrappedMenu = menus.getOrDefault(menu, null)
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(adapter.context, menu)
            menus.put(menu, wrappedMenu)
        }
        return (adapter.callback as ActionMode.Callback).onPrepareActionMode(wrapped, wrappedMenu)
    }

    /**
     * With no service connection, returns a task that has already failed with error code -1. Its
     * message takes its detail text from the error tables, or is empty if they have no entry for
     * -1. With a connection, the request is posted to the service's handler and the returned task
     * completes when that call finishes.
     */
    fun requestInAppReview(): CompletableTask {
        val client = primary as ReviewClient
        val logger = ReviewClient.logger
        logger.info("requestInAppReview (%s)", client.packageName)
        val service = client.service
        val task: CompletableTask
        if (service == null) {
            if (Log.isLoggable("PlayCore", Log.ERROR)) {
                Log.e(
                    "PlayCore",
                    PlayLogger.format(logger.tag, "Play Store app is either not installed or not the official version")
                )
            }
            val messages = ReviewErrors.messages
            val detail = if (!messages.containsKey(-1))
                ""
            else
                messages.get(-1) +
                    " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#" +
                    ReviewErrors.anchors.get(-1) + ")"
            val message = String.format(Locale.getDefault(), "Review Error(%d): %s", -1, detail)
            val status = Status(-1, message, null, null)
            task = Tasks.forException(ReviewException(status))
        } else {
            val source = TaskSource()
            // The request and the service call share one TaskSource, so whichever completes it
            // reaches the task returned below.
            val request = ReviewRequest(client, source, source)
            val call = ServiceCall(service, source, source, request)
            service.handler().post(call)
            task = source.task
        }
        return task
    }

    /**
     * Merges this entry into the stored map from source to timestamp; put overwrites any earlier
     * timestamp for the same source. The map is then flattened into two parallel arrays in which
     * index i of each comes from the same entry. For example, stored {3:100} plus entry (5,200)
     * gives sources [3,5] and timestamps [100,200].
     */
    fun saveUriSources() {
        val runtime = (secondary as TriggerRegistrar).runtime
        val prefs = runtime.prefs
        MeasurementRuntime.checkPrefsReady(prefs)
        val array = prefs.uriSourceTimestamps()
        val entry = primary as TriggerUri
        array.put(entry.source, entry.timestamp)
        val sources = IntArray(array.size())
        val timestamps = LongArray(array.size())
        for (i in 0 until array.size()) {
            sources[i] = array.keyAt(i)
            timestamps[i] = array.valueAt(i)
        }
        val bundle = Bundle()
        bundle.putIntArray("uriSources", sources)
        bundle.putLongArray("uriTimestamps", timestamps)
        prefs.uriSources.set(bundle)
    }

    /**
     * Creates an empty file named by primary in the store's root directory. createNewFile returns
     * false without error if the file already exists; an IOException is logged and not rethrown.
     */
    fun createMarker() {
        val markerName = primary as String?
        try {
            val store = secondary as FileStore
            File(store.rootDir, markerName).createNewFile()
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", "Error creating marker: $markerName", e)
        }
    }

    /**
     * The parent stack's dispatcher is called first, with recursive set to true, so ancestors get
     * the event before this level's own list is examined. The other dispatch methods below follow
     * the same pattern for their events.
     */
    fun dispatchActivityCreated(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchActivityCreated(f, true)
        }
        // Registered callbacks are not supported; any entry fails.
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same order as dispatchActivityCreated: parent first, then this level's snapshot list.
     */
    fun dispatchPreAttached(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchPreAttached(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-then-local order for the started event.
     */
    fun dispatchStarted(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchStarted(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Only a successful result whose Bundle contains "google.messenger" causes the bundle in
     * secondary to be sent again through the client in primary, returning that chained task. A
     * failed task, a null result or any other bundle returns the original task unchanged.
     */
    override fun then(task: PendingTask): Any {
        var result: Any = task
        val rpc = primary as RpcClient
        if (task.isSuccessful()) {
            val bundle = task.getResult() as Bundle?
            if (bundle != null && bundle.containsKey("google.messenger")) {
                result = rpc.send(secondary as Bundle?).chainTask(RpcExecutors.direct, RpcContinuations.unwrap)
            }
        }
        return result
    }

    /**
     * Same parent-then-local order for the resumed event.
     */
    fun dispatchResumed(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchResumed(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Drops the pending source in secondary from the connector's set while holding connector.lock,
     * the lock the connector's own code uses for that set.
     */
    override fun removeTask(task: PendingTask) {
        val connector = primary as ServiceConnector
        val source = secondary as TaskSource?
        synchronized(connector.lock) {
            connector.pendingSources.remove(source)
        }
    }

    /**
     * Each call builds a new AssembledService: new kind-29 factory and mapper, the standard
     * defaults, the configuration the provider in primary returns at call time, and the dependency
     * in secondary.
     */
    override fun get(): Any {
        val factory = KindedFactory(29)
        val mapper = KindedMapper(29)
        val defaults = ServiceDefaults.STANDARD
        val config = (primary as MultiProvider).get()
        return AssembledService(
            factory,
            mapper,
            defaults,
            config as ServiceConfig?,
            secondary as Dependency?
        )
    }

    /**
     * Same parent-then-local order for the paused event.
     */
    fun dispatchPaused(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchPaused(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-then-local order for the stopped event.
     */
    fun dispatchStopped(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchStopped(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-then-local order for the attached event.
     */
    fun dispatchAttached(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchAttached(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Kind 26 treats obj as app settings; every other kind treats obj as a Boolean decision about
     * cached reports.
     */
    override fun execute(obj: Any?): CompletableTask {
        when (this.kind) {
            26 -> {
                if ((obj as AppSettings?) == null) {
                    Log.w(
                        "FirebaseCrashlytics",
                        "Received null app settings, cannot send reports at crash time.",
                        null
                    )
                    // Without settings nothing is sent, and a task that has already completed with
                    // null is returned, so callers waiting on it do not block.
                    return Tasks.forResult(null)
                }
                val callback = secondary as SendCallback
                val openReports = CrashController.collectOpenReports(callback.controller)
                val controller = callback.controller
                val coordinator = controller.coordinator
                val executor = controller.executors.common
                // The returned task finishes when both the collection of open reports and the
                // sending of reports finish. A session identifier from primary is passed only when
                // the callback asks to include the session; otherwise null is passed.
                return Tasks.whenAll(
                    listOf(
                        openReports,
                        coordinator.sendReports(if (callback.includeSession) primary as String? else null, executor)
                    )
                )
            }
            else -> {
                // A false decision deletes cached reports; a true decision approves collection and
                // sends them.
                val flag = obj as Boolean
                val controller = secondary as CrashController
                if (!flag) {
                    if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                        Log.v(
                            "FirebaseCrashlytics",
                            "Deleting cached crash reports...",
                            null
                        )
                    }
                    val filter = CrashController.crashFileFilter
                    // listFiles returns null when the directory is missing or cannot be read, and
                    // that result is passed through safeList before it is iterated. The root is
                    // filtered to crash files, while all files in the three report directories are
                    // deleted.
                    for (file in FileStore.safeList(controller.fileStore.rootDir.listFiles(filter))) {
                        file.delete()
                    }
                    val store = controller.coordinator.persistence.fileStore
                    ReportPersistence.deleteFiles(FileStore.safeList(store.reportsDir.listFiles()))
                    ReportPersistence.deleteFiles(FileStore.safeList(store.priorityReportsDir.listFiles()))
                    ReportPersistence.deleteFiles(FileStore.safeList(store.nativeReportsDir.listFiles()))
                    // Marks unsent reports as handled only after every deletion has been
                    // attempted.
                    controller.unsentReportsHandled.trySetResult(null)
                    return Tasks.forResult(null)
                } else {
                    if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                        Log.d(
                            "FirebaseCrashlytics",
                            "Sending cached crash reports...",
                            null
                        )
                    }
                    val arbiter = controller.collectionArbiter
                    if (!flag) {
                        throw IllegalStateException("An invalid data collection token was used.")
                    }
                    // Approval is completed before the task in primary is chained on the common
                    // executor, with a kind-11 handler that keeps a reference to this adapter.
                    arbiter.approval.trySetResult(null)
                    val executor = controller.executors.common
                    val next = com.dexterous.flutterlocalnotifications.KindedHandler(11, this)
                    return (primary as CompletableTask).chainTask(executor, next)
                }
            }
        }
    }

    /**
     * Same parent-then-local order for the view-destroyed event.
     */
    fun dispatchViewDestroyed(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchViewDestroyed(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-then-local order for the destroyed event.
     */
    fun dispatchDestroyed(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchDestroyed(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * The saved-state bundle is passed to the parent unchanged, then the local list is checked as
     * in the other dispatch methods.
     */
    fun dispatchSaveInstanceState(f: FragmentEntry, bundle: Bundle?, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchSaveInstanceState(f, bundle, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-then-local order for the detached event.
     */
    fun dispatchDetached(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchDetached(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * The receiver is wrapped together with the mapper from secondary, and the wrapper is handed
     * to the source in primary, which delivers values through it.
     */
    override suspend fun invokeWith(receiver: FlowReceiver) {
        val mapping = MappingReceiver(receiver, secondary as ValueMapper?, 2)
        (primary as MappedSource).invokeWith(mapping)
    }

    /**
     * Kind 8 sets up phone call-state reporting. Every other kind attaches a new observer to the
     * event buffer.
     */
    override fun subscribe(arguments: Any?, observer: EventEmitter) {
        when (kind) {
            8 -> {
                // Any receiver already in primary is replaced before setup, so unregister only
                // knows about this newest one.
                primary = CallStateReceiver(observer)
                val binding = secondary as PluginBinding
                val context = binding.applicationContext
                val hasReadPhoneStatePermission =
                    PermissionCompat.check(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
                val hasReadCallLogPermission =
                    PermissionCompat.check(context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED
                // The current call state is emitted right away only if both permissions are
                // granted. For example, CALL_STATE_RINGING emits status CALL_INCOMING with a null
                // phoneNumber. The broadcast receiver is registered whether or not they are
                // granted.
                if (hasReadPhoneStatePermission && hasReadCallLogPermission) {
                    val receiver = primary as CallStateReceiver
                    val phoneState = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).callState
                    // Anything else maps to NOTHING.
                    receiver.status = when (phoneState) {
                        TelephonyManager.CALL_STATE_IDLE -> CallStatus.CALL_ENDED
                        TelephonyManager.CALL_STATE_RINGING -> CallStatus.CALL_INCOMING
                        TelephonyManager.CALL_STATE_OFFHOOK -> CallStatus.CALL_STARTED
                        else -> CallStatus.NOTHING
                    }
                    receiver.phoneNumber = null
                    observer.emit(mapOf("status" to receiver.status.name, "phoneNumber" to receiver.phoneNumber))
                }
                val receiver = primary as CallStateReceiver
                val filter = IntentFilter("android.intent.action.PHONE_STATE")
                binding.applicationContext.registerReceiver(receiver, filter)
            }

            else -> {
                // Events buffered while no observer was attached are emitted in insertion order
                // and then cleared, so a later subscribe does not replay them.
                val events = primary as ArrayList<Map<*, *>>
                for (event in events) {
                    observer.emit(event)
                }
                events.clear()
                secondary = observer
            }
        }
    }

    fun dispatchCreated(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchCreated(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchPreCreated(f: FragmentEntry, recursive: Boolean) {
        val parent = (primary as FragmentStack).parent
        if (parent != null) {
            parent.fragmentStack().lifecycleDispatcher.dispatchPreCreated(f, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Kind 13 prints "LoaderManager{", the identity hash in hex, " in ", the owner's tag and "}}".
     * Kind 15 shows the map held in primary. Any other kind uses the default Object form.
     */
    override fun toString(): String {
        when (kind) {
            13 -> {
                val builder = StringBuilder(128)
                builder.append("LoaderManager{")
                builder.append(Integer.toHexString(System.identityHashCode(this)))
                builder.append(" in ")
                ClassTags.append(primary as androidx.lifecycle.LifecycleOwner?, builder)
                return builder.append("}}").toString()
            }
            15 -> return (primary as Map<*, *>).toString()
            else -> return super.toString()
        }
    }

    /**
     * Prints nothing when there are no loaders. Otherwise it writes a header and then walks slots
     * 0 up to count-1, reading the key and value arrays at the same index. count is read again on
     * every pass, and the method returns once the index reaches it.
     */
    fun dump(prefix: String, writer: PrintWriter) {
        val viewModel = secondary as LoaderViewModel
        if (viewModel.loaders.count > 0) {
            writer.print(prefix)
            writer.println("Loaders:")
            val innerPrefix = prefix + "    "
            var index = 0
            while (true) {
                val loaders = viewModel.loaders
                if (index >= loaders.count) {
                    return
                }
                val info = loaders.valueSlots[index] as LoaderInfo
                writer.print(prefix)
                writer.print("  #")
                writer.print(viewModel.loaders.keySlots[index])
                writer.print(": ")
                writer.println(info.toString())
                writer.print(innerPrefix)
                writer.print("mId=")
                writer.print(0)
                writer.print(" mArgs=")
                var data: Any? = null
                writer.println(null as Any?)
                writer.print(innerPrefix)
                writer.print("mLoader=")
                writer.println(info.loader)
                val loader = info.loader
                val loaderPrefix = innerPrefix + "  "
                writer.print(loaderPrefix)
                writer.print("mId=")
                writer.print(0)
                writer.print(" mListener=")
                writer.println(loader.listener)
                // The state lines are printed only when a flag in the pair is set, so idle loaders
                // print fewer lines.
                if (loader.started || loader.contentChanged) {
                    writer.print(loaderPrefix)
                    writer.print("mStarted=")
                    writer.print(loader.started)
                    writer.print(" mContentChanged=")
                    writer.print(loader.contentChanged)
                    writer.print(" mProcessingChange=")
                    writer.println(false)
                }
                if (loader.abandoned || loader.reset) {
                    writer.print(loaderPrefix)
                    writer.print("mAbandoned=")
                    writer.print(loader.abandoned)
                    writer.print(" mReset=")
                    writer.println(loader.reset)
                }
                if (loader.task != null) {
                    writer.print(loaderPrefix)
                    writer.print("mTask=")
                    writer.print(loader.task)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (loader.cancellingTask != null) {
                    writer.print(loaderPrefix)
                    writer.print("mCancellingTask=")
                    writer.print(loader.cancellingTask)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                // The callbacks line and its delivered-data line appear only when callbacks are
                // attached.
                if (info.callbacks != null) {
                    writer.print(innerPrefix)
                    writer.print("mCallbacks=")
                    writer.println(info.callbacks)
                    val callbacks = info.callbacks
                    val callbackPrefix = innerPrefix + "  "
                    writer.print(callbackPrefix)
                    writer.print("mDeliveredData=")
                    writer.println(callbacks.deliveredData)
                }
                writer.print(innerPrefix)
                writer.print("mData=")
                val current = info.data
                // A sentinel value means no data has been set yet.
                if (current !== androidx.lifecycle.LiveData.NOT_SET) {
                    data = current
                }
                // data is still null when the sentinel was present, so ClassTags receives null for
                // a loader with no value.
                val builder = StringBuilder(64)
                ClassTags.append(data, builder)
                writer.println(builder.append("}").toString())
                writer.print(innerPrefix)
                writer.print("mStarted=")
                // A loader counts as started when it has at least one active observer.
                writer.println(info.activeCount > 0)
                index++
            }
        }
    }

    /**
     * For kind 8, subscribe must already have run so that primary holds the receiver to
     * unregister. For other kinds only the observer is dropped; the buffer in primary is kept.
     */
    override fun unregister() {
        when (kind) {
            8 -> {
                val context = (secondary as PluginBinding).applicationContext
                val receiver = primary as CallStateReceiver
                context.unregisterReceiver(receiver)
            }

            else -> {
                secondary = null
            }
        }
    }

    /**
     * Walks indices from fromIndex toward toIndex, excluding toIndex: from 0 to 3 checks 0, 1 and
     * 2, while from 5 to 2 checks 5, 4 and 3. The first child that matches preferredFlags is
     * returned at once. Otherwise the last child that matched acceptableFlags is returned, or
     * null. A flag argument of 0 skips that test.
     */
    fun findViewWithinBounds(fromIndex: Int, toIndex: Int, preferredFlags: Int, acceptableFlags: Int): View? {
        val callback = primary as BoundsCallback
        val start = callback.startBound()
        val end = callback.endBound()
        val step = if (toIndex > fromIndex) 1 else -1
        var acceptable: View? = null
        var index = fromIndex
        while (index != toIndex) {
            val child = callback.childAt(index)
            val childStart = callback.childStart(child)
            val childEnd = callback.childEnd(child)
            // The one BoundFlags object is overwritten for every child, so after the method
            // returns its fields describe the last child tested.
            val flags = secondary as BoundFlags
            flags.boundStart = start
            flags.boundEnd = end
            flags.childStart = childStart
            flags.childEnd = childEnd
            if (preferredFlags != 0) {
                flags.flags = preferredFlags
                if (flags.matches()) {
                    return child
                }
            }
            if (acceptableFlags != 0) {
                flags.flags = acceptableFlags
                if (flags.matches()) {
                    acceptable = child
                }
            }
            index += step
        }
        return acceptable
    }

    /**
     * Checks in a fixed order: registered creators, EnumSet and EnumMap, a declared no-arg
     * constructor, default collections and maps, an instantiability check, then a fallback. Order
     * matters: a concrete ArrayList is built through its own constructor and never reaches the
     * collection defaults.
     */
    fun findConstructor(typeRef: TypeRef<*>): InstanceFactory {
        val type = typeRef.type
        val creators = primary as Map<Any?, Any?>
        if (creators[type] != null) {
            throw ClassCastException()
        }
        val rawType = typeRef.rawType
        if (creators[rawType] != null) {
            throw ClassCastException()
        }
        // EnumSet is matched by assignability and EnumMap only by exact class. Both are handed the
        // full type, which still carries any type arguments.
        val special: InstanceFactory? = if (EnumSet::class.java.isAssignableFrom(rawType)) {
            MultiProvider(29, type)
        } else if (rawType == EnumMap::class.java) {
            com.dexterous.flutterlocalnotifications.KindedHandler(2, type)
        } else {
            null
        }
        if (special != null) {
            return special
        }
        AccessFilters.check(secondary as List<*>?)
        var defaultConstructor: InstanceFactory? = null
        // Abstract types, which include interfaces, skip the constructor lookup. List, for
        // example, falls through to the collection branch.
        if (!Modifier.isAbstract(rawType.modifiers)) {
            val declaredConstructor: Constructor<*>? = try {
                rawType.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                null
            }
            if (declaredConstructor != null) {
                // A failure to make the constructor accessible does not throw here. Its message is
                // wrapped in a FailingFactory, which is returned.
                val failure: String? = try {
                    declaredConstructor.isAccessible = true
                    null
                } catch (e: Exception) {
                    "Failed making constructor '" + ReflectionSupport.describe(declaredConstructor) +
                        "' accessible; either increase its visibility or write a custom InstanceCreator or TypeAdapter for its declaring type: " +
                        e.message + ReflectionSupport.inaccessibleSuffix(e)
                }
                defaultConstructor = if (failure != null) {
                    FailingFactory(failure, 1)
                } else {
                    ConstructorFactory(declaredConstructor)
                }
            }
        }
        if (defaultConstructor != null) {
            return defaultConstructor
        }
        var container: InstanceFactory? = null
        if (Collection::class.java.isAssignableFrom(rawType)) {
            // More specific interfaces are tested first, because SortedSet is also a Set. So
            // SortedSet gives ContainerFactory(0), Set gives DefaultContainerFactory(0), Queue
            // gives ContainerFactory(1) and any other collection, such as List, gives
            // DefaultContainerFactory(1).
            container = if (SortedSet::class.java.isAssignableFrom(rawType)) {
                ContainerFactory(0)
            } else if (Set::class.java.isAssignableFrom(rawType)) {
                DefaultContainerFactory(0)
            } else if (Queue::class.java.isAssignableFrom(rawType)) {
                ContainerFactory(1)
            } else {
                DefaultContainerFactory(1)
            }
        } else if (Map::class.java.isAssignableFrom(rawType)) {
            // ConcurrentNavigableMap extends both ConcurrentMap and SortedMap, so it has to be
            // tested before either of them.
            container = if (ConcurrentNavigableMap::class.java.isAssignableFrom(rawType)) {
                ContainerFactory(2)
            } else if (ConcurrentMap::class.java.isAssignableFrom(rawType)) {
                DefaultContainerFactory(2)
            } else if (SortedMap::class.java.isAssignableFrom(rawType)) {
                ContainerFactory(3)
            } else if (type is ParameterizedType &&
                !String::class.java.isAssignableFrom(TypeRef<Any?>(type.actualTypeArguments[0]).rawType)
            ) {
                // Maps with non-string keys
                DefaultContainerFactory(3)
            } else {
                // Reached for a raw Map or a Map whose key type is String, for example Map<String,
                // Int>.
                ContainerFactory(4)
            }
        }
        if (container != null) {
            return container
        }
        // Only types that are neither collections nor maps and have no usable no-arg constructor
        // get here; interfaces and abstract classes then get a FailingFactory carrying the
        // message.
        val message = checkInstantiable(rawType)
        if (message != null) {
            return FailingFactory(message, 0)
        }
        // Concrete classes without a no-arg constructor get a kind-1 handler built around the raw
        // type.
        return com.dexterous.flutterlocalnotifications.KindedHandler(1, rawType)
    }

    /**
     * The platform callback is told first. Then any pending popup show is removed, a running fade
     * is cancelled before a new fade to alpha 0 starts, so two animations never drive the
     * action-mode view at once. Finally the mode is cleared, insets are requested and the delegate
     * is notified.
     */
    fun onDestroyActionMode(mode: ActionModeBase) {
        val adapter = primary as CallbackAdapter
        val wrapped = adapter.wrap(mode)
        (adapter.callback as ActionMode.Callback).onDestroyActionMode(wrapped)
        val delegate = secondary as CompatDelegate
        if (delegate.actionModePopup != null) {
            delegate.window.decorView.removeCallbacks(delegate.showActionModePopup)
        }
        if (delegate.actionModeView != null) {
            val running = delegate.fadeAnimation
            if (running != null) {
                running.cancel()
            }
            val fade = ViewSupport.animate(delegate.actionModeView)
            fade.alpha(0.0f)
            delegate.fadeAnimation = fade
            // The listener is built with kind 2 and a reference to this adapter, and is attached
            // to the new fade.
            fade.setListener(FadeListener(2, this))
        }
        delegate.actionMode = null
        val subDecor = delegate.subDecor
        InsetsSupport.requestApplyInsets(subDecor)
        delegate.onActionModeCleared()
    }
}
