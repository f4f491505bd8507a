/*
 * Adapter showing one reject view per entry of the handler's parts; the handler must be set before
 * rows appear, since without it the count is zero, and it renders each part into a view made by
 * the supplied factory.
 */
package ixrerex.dui

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.handler.IxrerexRejectHandler
import com.ixrerex.sdk.views.IxrerexRejectView

internal class RejectAdapter(
    private val createView: (Context) -> IxrerexRejectView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var rejectHandler: IxrerexRejectHandler? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RejectViewHolder {
        // viewType is ignored, so every row uses the same factory-made view.
        val rejectView = createView(parent.context)
        return RejectViewHolder(rejectView)
    }

    /**
     * The cast holds because onCreateViewHolder only returns RejectViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as RejectViewHolder).bindRejectPart(position)
    }

    override fun getItemCount(): Int {
        return rejectHandler?.parts?.size ?: 0
    }

    fun RejectViewHolder.bindRejectPart(position: Int) {
        // position indexes parts directly. The cast throws if that entry is not a
        // IxrerexCredentialPart.
        rejectHandler?.renderPart(
            (rejectHandler?.parts?.get(position) as IxrerexCredentialPart),
            rejectView
        )
    }

    inner class RejectViewHolder(
        val rejectView: IxrerexRejectView
    ) : RecyclerView.ViewHolder(rejectView)
}
