/*
 * Binds a list of download quality values to radio-style rows for MovieDetailActivity, keeping the
 * chosen row in a Ref.IntRef that the caller also holds. Tapping a row moves that index and
 * refreshes both the old and new rows, so only the selected one shows the filled radio icon.
 */
package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class MovieDetailActivityDownloadAdapter(
    private val activity: MovieDetailActivity,
    private val qualities: List<Int>,
    private val title: String,
    private val movieId: String,
    private val selectedIndex: Ref.IntRef
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = activity.layoutInflater.inflate(R.layout.item_download_quality_mb, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val res = qualities[position]
        val tvQ = holder.itemView.findViewById<TextView>(R.id.tv_quality)
        val tvD = holder.itemView.findViewById<TextView>(R.id.tv_details)
        val ivR = holder.itemView.findViewById<ImageView>(R.id.iv_radio)

        // A value of 0 is labelled Auto and any other value gets a P suffix, so 720 with title
        // Dune reads 720P Dune.
        tvQ.text = (if (res == 0) "Auto" else "${res}P") + " " + title

        val uploaders = listOf("YIFY", "RARBG", "QxR", "Tigole", "PSA", "GalaxyRG", "Joy", "ETRG", "MeGusta", "Ghost")
        // Taking the remainder before abs keeps the index non-negative even for Int.MIN_VALUE
        val hash = Math.abs(movieId.hashCode() % uploaders.size)
        // The name depends only on movieId, so every row shows the same one; a hashCode of -23
        // gives -3, then 3, which selects Tigole.
        val uploader = uploaders[hash]
        tvD.text = "Uploaded by $uploader"
        tvD.visibility = View.VISIBLE

        if (position == selectedIndex.element) {
            ivR.setImageResource(R.drawable.ic_radio_selected_mb)
        } else {
            ivR.setImageResource(R.drawable.ic_radio_unselected_mb)
        }

        holder.itemView.setOnClickListener {
            val old = selectedIndex.element
            selectedIndex.element = position
            notifyItemChanged(old)
            notifyItemChanged(selectedIndex.element)
        }
    }

    override fun getItemCount() = qualities.size
}
