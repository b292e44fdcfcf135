/*
 * Exercises the remaining DispatchAdapter constructor shapes under Robolectric: service assembly,
 * value mapping over a flow, a search for children within bounds, bound flag matching, input
 * channel attachment, emoji marking, and animator and listener holding. Each test builds the
 * adapter around the collaborator it wraps and checks the effect through that collaborator, which
 * fixes which arguments select which behaviour.
 */
package app.bridge

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.emoji2.text.EmojiSpan
import dataflow.AssembledService
import dataflow.ServiceConfig
import dataflow.ServiceDefaults
import emoji.WatcherEditableFactory
import flows.FlowReceiver
import flows.MappedSource
import inject.Dependency
import inputchannel.InputChannel
import layout.BoundFlags
import layout.ChildBounds
import loading.MultiProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import registry.ListenerRegistry
import textinput.InputView
import transforms.ValueMapper
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class RemainingJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun assemblesANewServiceOnEachCall() {
        val config = ServiceConfig()
        val dependency = Dependency()
        // Kind 9 with a MultiProvider makes get() assemble a new AssembledService from this config
        // and dependency on every call.
        val adapter = DispatchAdapter(MultiProvider(0, config), 9, dependency)
        val first = adapter.get() as AssembledService
        val second = adapter.get() as AssembledService
        assertNotSame(first, second)
        assertSame(config, first.config)
        assertSame(dependency, first.dependency)
        assertSame(ServiceDefaults.STANDARD, first.defaults)
        assertEquals(29, first.factory.kind)
        // Each assembly builds its own mapper as well, not just a new outer object.
        assertNotSame(first.mapper, second.mapper)
    }

    @Test
    fun mapsEachValueInOrder() {
        val out = ArrayList<Any?>()
        // Kind 11: every value from the source goes through the mapper before it reaches the
        // receiver, so 1, 2, 3 arrive as 10, 20, 30.
        val adapter = DispatchAdapter(MappedSource(listOf(1, 2, 3)), 11, ValueMapper { (it as Int) * 10 })
        val receiver = object : FlowReceiver {
            override suspend fun emit(value: Any?) {
                out.add(value)
            }
        }
        // Starts the suspend call with an empty context; getOrThrow rethrows any failure, so the
        // test fails instead of losing the error. The receiver never suspends, so everything runs
        // before the assertion.
        suspend { adapter.invokeWith(receiver) }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
        assertEquals(listOf(10, 20, 30), out)
    }

    @Test
    fun findsChildrenWithinBounds() {
        val parent = LinearLayout(context)
        repeat(3) { parent.addView(View(context), LinearLayout.LayoutParams(100, 50)) }
        parent.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
        // The children span 0..100, 100..200 and 200..300, so the third overhangs the parent's
        // 0..250.
        parent.layout(0, 0, 250, 50)
        val adapter = DispatchAdapter(ChildBounds(parent))
        // Per the table test below, 0x1, 0x2 and 0x4 test childStart greater than, equal to or
        // less than boundStart; 0x10 to 0x40 compare childStart with boundEnd; 0x100 to 0x400
        // compare childEnd with boundStart; 0x1000 to 0x4000 compare childEnd with boundEnd. This
        // mask therefore means start >= parent start and end <= parent end.
        val fullyInside = 0x3 or 0x6000
        // Start >= parent start and start < parent end, so any child beginning inside 0..250
        // qualifies.
        val startInside = 0x3 or 0x40
        // The third argument is checked first: child 0 fails 0x1 because 0 > 0 is false, and child
        // 1 (100 > 0, 200 <= 250) matches it and is returned at once.
        assertSame(parent.getChildAt(1), adapter.findViewWithinBounds(0, 3, 0x1 or 0x6000, startInside))
        // No child starts past 250, so the fallback is used; all three start inside, and the last
        // one visited, child 2, is returned.
        assertSame(parent.getChildAt(2), adapter.findViewWithinBounds(0, 3, 0x10, startInside))
        // Walks backwards from 2 with -1 as the exclusive end: child 2 overhangs, children 1 and 0
        // fit, and the last visited, child 0, wins.
        assertSame(parent.getChildAt(0), adapter.findViewWithinBounds(2, -1, 0x10, fullyInside))
        // No child starts before 0, so neither mask matches and the result is null.
        assertNull(adapter.findViewWithinBounds(0, 3, 0x10, 0x4))
        // Start and end are equal, so the range is empty and nothing is examined.
        assertNull(adapter.findViewWithinBounds(1, 1, fullyInside, fullyInside))
    }

    @Test
    fun boundFlagsHoldOnlyWhenEveryNamedComparisonHolds() {
        val flags = BoundFlags()
        flags.boundStart = 0
        flags.boundEnd = 100
        // mask, childStart, childEnd, expected
        val cases = listOf(
            listOf(0x1, 10, 50, true), listOf(0x2, 0, 50, true), listOf(0x4, 0, 50, false),
            listOf(0x40, 10, 50, true), listOf(0x10, 10, 50, false),
            listOf(0x100, 10, 50, true), listOf(0x400, -20, -10, true),
            listOf(0x2000, 10, 100, true), listOf(0x1000, 10, 100, false), listOf(0x4000, 10, 90, true),
            listOf(0x3 or 0x6000, 0, 100, true), listOf(0x3 or 0x6000, 0, 110, false), listOf(0, 500, 600, true)
        )
        // Lists destructure through component1 to component4, but the elements are Any, so the
        // casts below are needed. The last row shows that mask 0 matches any child.
        for ((mask, start, end, expected) in cases) {
            flags.flags = mask as Int
            flags.childStart = start as Int
            flags.childEnd = end as Int
            // A failing row names its mask and child span in the message.
            assertEquals("mask $mask, $start..$end", expected, flags.matches())
        }
    }

    @Test
    fun attachesInputToTheChannel() {
        val view = InputView(context)
        val channel = InputChannel()
        // A null middle argument selects this form: the adapter makes itself the channel's handler
        // and turns off auto handwriting on the view, the same effect InputSupport.configure has.
        val adapter = DispatchAdapter(view, null, channel)
        assertSame(adapter, channel.handler)
        assertFalse(view.isAutoHandwritingEnabled)
    }

    @Test
    fun marksInsertedEmoji() {
        val editText = EditText(context)
        // Constructing the adapter is all that is needed; the factory asserts below show it set up
        // WatcherEditableFactory, which later edits rely on.
        DispatchAdapter(editText)
        assertNotNull(WatcherEditableFactory.instance)
        assertNotNull(WatcherEditableFactory.watcherClass)
        editText.text.append("ab")
        assertEquals(0, editText.text.getSpans(0, editText.length(), EmojiSpan::class.java).size)
        // The surrogate pair comes after abc, so its span starts at index 3; the plain letters
        // appended before got none.
        editText.text.append("c\uD83D\uDE00")
        val spans = editText.text.getSpans(0, editText.length(), EmojiSpan::class.java)
        assertEquals(1, spans.size)
        assertEquals(3, editText.text.getSpanStart(spans[0]))
    }

    @Test
    fun holdsTheAnimatorAndRegistersTheListener() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        // A single animator is held inside an AnimatorSet as secondary, with that animator as its
        // only child.
        assertEquals(listOf(animator), (DispatchAdapter(animator).secondary as AnimatorSet).childAnimations)
        val registry = ListenerRegistry()
        val next = DispatchAdapter(3)
        // A registry argument registers a listener that points back at this adapter, and next
        // becomes the secondary.
        val adapter = DispatchAdapter(registry, next)
        assertSame(adapter, registry.listeners.single().adapter)
        assertSame(next, adapter.secondary)
    }
}
