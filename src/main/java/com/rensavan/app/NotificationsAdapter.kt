/*
 * Shows a list of notification JSON objects as rows, each with a title, message, creation time and
 * an icon chosen by type. The adapter keeps the very list passed to its constructor and reads rows
 * from it by position. updateData empties and refills that same list in place and then redraws
 * every row, so the caller's list changes along with it.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class NotificationsAdapter(
    private val notifications: MutableList<JSONObject>
) : RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder>() {

    class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.iv_icon)
        val tvTitle: TextView = view.findViewById(R.id.tv_notification_title)
        val tvMessage: TextView = view.findViewById(R.id.tv_notification_message)
        val tvDate: TextView = view.findViewById(R.id.tv_notification_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notif = notifications[position]
        // optString yields an empty string for a missing key, so absent fields show as blank
        // rather than failing.
        holder.tvTitle.text = notif.optString("title")
        holder.tvMessage.text = notif.optString("message")
        holder.tvDate.text = notif.optString("created_at")
        
        val type = notif.optString("type", "info")
        // Both the icon and the tint are set in every branch, so a recycled row never keeps the
        // previous item's look. Anything other than alert or update, including a missing type,
        // gets the info icon.
        when (type) {
            "alert" -> {
                holder.ivIcon.setImageResource(android.R.drawable.ic_dialog_alert)
                holder.ivIcon.setColorFilter(Color.parseColor("#E53935"))
            }
            "update" -> {
                holder.ivIcon.setImageResource(android.R.drawable.ic_popup_sync)
                holder.ivIcon.setColorFilter(Color.parseColor("#00E676"))
            }
            else -> {
                holder.ivIcon.setImageResource(android.R.drawable.ic_dialog_info)
                holder.ivIcon.setColorFilter(Color.parseColor("#00D2F5"))
            }
        }
    }

    override fun getItemCount() = notifications.size

    fun updateData(newNotifications: List<JSONObject>) {
        notifications.clear()
        notifications.addAll(newNotifications)
        // Rebinds every row, because no per-item change is computed.
        notifyDataSetChanged()
    }
}
