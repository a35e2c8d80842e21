/*
 * Shows a placeholder view in place of the list whenever the adapter has no items. setAdapter and
 * setEmptyView each recheck right away, and an adapter observer rechecks after every full data
 * change.
 */
package com.dalnoza.remindmethere.ui.alarmlist

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

/**
 * RecyclerView that shows its empty view, and hides itself, while its adapter has no items.
 */
class EmptyRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private var emptyView: View? = null

    private val observer = object : AdapterDataObserver() {
        // Only onChanged is overridden, so range notifications such as notifyItemInserted do not
        // trigger a recheck. Only notifyDataSetChanged does.
        override fun onChanged() = checkIfEmpty()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // Detach from the old adapter first, so that an adapter that has been replaced no longer
        // changes this view's visibility.
        getAdapter()?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        checkIfEmpty()
    }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
        checkIfEmpty()
    }

    private fun checkIfEmpty() {
        // A missing adapter counts as empty, so the empty view shows before any adapter is set.
        val isEmpty = adapter == null || adapter.itemCount == 0
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        visibility = if (isEmpty) View.GONE else View.VISIBLE
    }
}
