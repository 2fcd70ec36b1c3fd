/*
 * Shows report JSON objects as RecyclerView rows with id, subject, an optional latest-message
 * preview, update date, colour-coded status and an unread dot. updateData refills the adapter's
 * own list and unread set, then triggers a full rebind. onBindViewHolder reads every field with
 * opt* defaults, so a missing key gives 0 or empty text instead of an exception. A row is unread
 * when its integer "id" is in the unread set, and a tap passes that row's JSONObject to onClick.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class ReportsAdapter(
    private val reports: MutableList<JSONObject>,
    private val unreadReportIds: MutableSet<Int> = mutableSetOf(),
    private val onClick: (JSONObject) -> Unit
) : RecyclerView.Adapter<ReportsAdapter.ReportViewHolder>() {

    /**
     * Clears and refills the constructor's collections instead of replacing them, so the adapter
     * keeps the same list and set objects; without a diff, notifyDataSetChanged rebinds every row.
     */
    fun updateData(newReports: List<JSONObject>, unreadSet: Set<Int>) {
        reports.clear()
        reports.addAll(newReports)
        unreadReportIds.clear()
        unreadReportIds.addAll(unreadSet)
        notifyDataSetChanged()
    }

    class ReportViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvId: TextView = view.findViewById(R.id.tv_report_id)
        val tvStatus: TextView = view.findViewById(R.id.tv_report_status)
        val tvSubject: TextView = view.findViewById(R.id.tv_report_subject)
        val tvPreview: TextView = view.findViewById(R.id.tv_report_preview)
        val tvDate: TextView = view.findViewById(R.id.tv_report_date)
        val dotUnread: View = view.findViewById(R.id.dot_unread)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_report, parent, false)
        return ReportViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        val report = reports[position]
        
        // optInt gives 0 when "id" is missing or not numeric, so such a report shows "#0" and
        // counts as unread only if 0 is in the set.
        val id = report.optInt("id")
        holder.tvId.text = "#${id}"
        holder.tvSubject.text = report.optString("subject")
        
        val latestMessage = report.optString("latest_message", "")
        // Both branches set visibility because a recycled holder may still carry GONE or VISIBLE
        // from the row it showed before.
        if (latestMessage.isNotEmpty()) {
            holder.tvPreview.text = latestMessage
            holder.tvPreview.visibility = View.VISIBLE
        } else {
            holder.tvPreview.visibility = View.GONE
        }

        holder.tvDate.text = report.optString("updated_at")

        // Unread state handling
        if (unreadReportIds.contains(id)) {
            holder.dotUnread.visibility = View.VISIBLE
            holder.tvSubject.setTextColor(Color.parseColor("#FFFFFF")) // Bright white
        } else {
            holder.dotUnread.visibility = View.GONE
            holder.tvSubject.setTextColor(Color.parseColor("#E0E0E0")) // Normal light grey
        }

        // Set Status with accent colors based on state
        val status = report.optString("status", "Pending")
        // The "Pending" default applies only when the key is absent, and the match below is exact
        // and case-sensitive, so "pending" gets the cyan else colour.
        holder.tvStatus.text = status
        when (status) {
            "Pending" -> holder.tvStatus.setTextColor(Color.parseColor("#E53935")) // Red
            "In Progress" -> holder.tvStatus.setTextColor(Color.parseColor("#FFB300")) // Orange/Yellow
            "Fixed", "Closed" -> holder.tvStatus.setTextColor(Color.parseColor("#00E676")) // Green
            else -> holder.tvStatus.setTextColor(Color.parseColor("#00D2F5"))
        }

        // The listener is replaced on each bind, so a recycled row always reports the report it
        // currently shows.
        holder.itemView.setOnClickListener {
            onClick(report)
        }
    }

    override fun getItemCount(): Int = reports.size
}
