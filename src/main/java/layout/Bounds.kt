/*
 * Tests where a child view lies against its parent's padded horizontal bounds: ChildBounds reads
 * the bounds and the child's edges, and BoundFlags checks those positions against packed sets of
 * allowed comparison outcomes.
 */
package layout

import android.view.View
import android.view.ViewGroup

/**
 * Four comparisons, four bits each (greater, equal, less at bits 0, 1, 2 of the group): child start
 * against bound start (bits 0-3), child start against bound end (4-7), child end against bound start
 * (8-11), child end against bound end (12-15).
 */
class BoundFlags {
    @JvmField var flags = 0
    @JvmField var boundStart = 0
    @JvmField var boundEnd = 0
    @JvmField var childStart = 0
    @JvmField var childEnd = 0

    private fun compare(x: Int, y: Int) = if (x > y) 1 else if (x == y) 2 else 4

    /**
     * A zero group sets no condition; otherwise the actual outcome must be among its set bits. For
     * example, flags 0x6002 require the child's start to equal the bound start and its end to be
     * at most the bound end.
     */
    fun matches(): Boolean {
        val comparisons = intArrayOf(compare(childStart, boundStart), compare(childStart, boundEnd), compare(childEnd, boundStart), compare(childEnd, boundEnd))
        for (i in 0..3) {
            val mask = (flags shr (i * 4)) and 0xF
            if (mask != 0 && (mask and comparisons[i]) == 0) return false
        }
        return true
    }
}

interface BoundsCallback {
    fun startBound(): Int
    fun endBound(): Int
    fun childAt(index: Int): View
    fun childStart(child: View): Int
    fun childEnd(child: View): Int
}

/** The horizontal bounds of a ViewGroup's laid-out children, within its padding. */
class ChildBounds(private val parent: ViewGroup) : BoundsCallback {
    override fun startBound() = parent.paddingLeft
    /**
     * Before the parent's first layout its width is 0, so this gives just minus the right padding.
     */
    override fun endBound() = parent.width - parent.paddingRight
    override fun childAt(index: Int): View = parent.getChildAt(index)
    override fun childStart(child: View) = child.left
    override fun childEnd(child: View) = child.right
}
