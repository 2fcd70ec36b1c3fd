/*
 * Drives a horizontal list of text filter chips with a single selected position. Binding styles
 * the selected chip with white text and a highlight background, and the others with muted text and
 * no background. A click on a different chip moves the selection and rebinds only the old and new
 * rows. It then reports the chosen label to the caller.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class FilterAdapter(
    private val items: List<String>,
    private var selectedIndex: Int = 0,
    private val onItemSelected: (String) -> Unit,
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chip: TextView = itemView.findViewById(R.id.tv_filter_chip)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_filter_chip, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val item = items[position]
        holder.chip.text = item

        // Selection is held by index, not by label, so duplicate labels are still told apart.
        val isSelected = position == selectedIndex
        holder.chip.setTextColor(
            if (isSelected) Color.WHITE
            else ContextCompat.getColor(holder.itemView.context, R.color.pica_muted)
        )
        // A null background is set explicitly because recycled views may still carry the highlight
        // from a previously selected row.
        holder.chip.background = if (isSelected) {
            ContextCompat.getDrawable(holder.itemView.context, R.drawable.bg_filter_selected)
        } else {
            null
        }

        holder.itemView.setOnClickListener {
            // The current adapter position is read at click time, not the bound position, so the
            // check stays correct after list changes. Clicking the already selected chip does
            // nothing.
            if (selectedIndex != holder.adapterPosition) {
                val previous = selectedIndex
                selectedIndex = holder.adapterPosition
                // Both rows are refreshed so the old chip loses its highlight and the new one
                // gains it.
                notifyItemChanged(previous)
                notifyItemChanged(selectedIndex)
                onItemSelected(item)
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
