/*
 * Shows a list of consent items in a RecyclerView, one inflated row per item, with clickable link
 * text and, only for ACTIVE items, a switch. The adapter gives the same callback to every holder,
 * and bind reports switch changes through it. When no unconsented items remain, a preset check is
 * reported too.
 */
package com.ixrerex.defaultui.view

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.ixrerex.defaultui.R
import com.ixrerex.sdk.consent.IxrerexConsentItem
import com.ixrerex.sdk.enums.IxrerexConsentType

/**
 * consentItems sets the row count and order; unconsentedItems is only tested for emptiness and is
 * passed unchanged to every bind.
 */
class ConsentListAdapter(
    private val consentItems: List<IxrerexConsentItem>,
    private val unconsentedItems: List<IxrerexConsentItem>,
    private val onCheckedChange: (IxrerexConsentItem, Boolean) -> Unit
) : RecyclerView.Adapter<ConsentListAdapter.ConsentViewHolder>() {

    private val layout = R.layout.ixrerex_fragment_consent_item

    class ConsentViewHolder(
        itemView: View,
        private val onCheckedChange: (IxrerexConsentItem, Boolean) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private var consentText: TextView = itemView.findViewById(R.id.tv_consent_item)
        var consentSwitch: SwitchCompat = itemView.findViewById(R.id.btn_consent_switch)

        fun bind(consentItem: IxrerexConsentItem, unconsentedItems: List<IxrerexConsentItem>) {
            showConsent(consentText, consentSwitch, consentItem, unconsentedItems)
        }

        private fun showConsent(
            text: TextView,
            switch: SwitchCompat,
            item: IxrerexConsentItem,
            unconsentedItems: List<IxrerexConsentItem>
        ) {
            // The primary color comes from the row's theme and is used as the link color in the
            // spanned text.
            val color = MaterialColors.getColor(itemView, android.R.attr.colorPrimary)
            val htmlText = item.spannedTextWithLinkColor(color)
            // Empty text hides both the text and the switch, so the row shows nothing.
            if (htmlText.isEmpty()) {
                text.visibility = View.GONE
                switch.visibility = View.GONE
            } else {
                text.text = htmlText
                // Without this movement method, link spans in the text would not respond to taps.
                text.movementMethod = LinkMovementMethod.getInstance()
                text.visibility = View.VISIBLE

                if (item.type == IxrerexConsentType.ACTIVE) {
                    // A recycled holder still has the previous item's listener and state: they are
                    // cleared first, so the preset below reports the current item only.
                    switch.setOnCheckedChangeListener(null)
                    switch.isChecked = false
                    // With no unconsented items left, the active consent starts checked
                    if (unconsentedItems.isEmpty()) {
                        switch.isChecked = true
                        // The preset is reported on every bind of this item, so the callback can
                        // receive true more than once as rows are rebound.
                        onCheckedChange(item, true)
                    }
                    // The listener is attached only after the preset, so setting isChecked above
                    // does not report the change a second time.
                    switch.setOnCheckedChangeListener { _, isChecked ->
                        onCheckedChange(item, isChecked)
                    }
                    switch.visibility = View.VISIBLE
                } else {
                    // Items that are not ACTIVE show their text without a switch.
                    switch.visibility = View.GONE
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ConsentViewHolder(view, onCheckedChange)
    }

    override fun onBindViewHolder(holder: ConsentViewHolder, position: Int) {
        val consentItem = consentItems[position]

        holder.bind(consentItem, unconsentedItems)
    }

    /**
     * An empty consentItems list gives no rows.
     */
    override fun getItemCount() = consentItems.size
}
