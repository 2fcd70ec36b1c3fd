/*
 * Renders chat messages stored as JSONObject rows. Messages whose sender_type is "User" appear on
 * the right in a blue bubble, and all others appear on the left in a grey bubble. Each field is
 * read with optString, so a missing key yields an empty string instead of an exception. The
 * created_at value is read as UTC text and shown in the device's time zone, or left as-is if it
 * cannot be parsed. updateData empties and refills, in place, the same list object passed to the
 * constructor.
 */
package com.rensavan.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class ChatAdapter(private val messages: MutableList<JSONObject>) : 
    RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The root is cast to LinearLayout so its gravity can move the bubble left or right.
         */
        val root: LinearLayout = view as LinearLayout
        val tvSender: TextView = view.findViewById(R.id.tv_sender)
        val tvMessage: TextView = view.findViewById(R.id.tv_message)
        val bubbleContainer: LinearLayout = view.findViewById(R.id.bubble_container)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chat_message, parent, false)
        return ChatViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val msg = messages[position]
        // The comparison is exact and case-sensitive, so "user" falls to the support side.
        val isUser = msg.optString("sender_type") == "User"
        val rawTime = msg.optString("created_at")
        val formattedTime = formatToLocalTime(rawTime)

        holder.tvMessage.text = msg.optString("message")
        
        // Custom Bubble Styling
        val radius = 32f
        // A fresh drawable is made on each bind, so rows never share a background whose color or
        // corners are then changed.
        val drawable = GradientDrawable()
        drawable.cornerRadius = radius

        if (isUser) {
            // USER SIDE (Right)
            holder.tvSender.text = "You • $formattedTime"
            holder.root.gravity = Gravity.END
            holder.tvSender.gravity = Gravity.END
            drawable.setColor(Color.parseColor("#00A9D4")) // Accent Blue
            // The radii come as x,y pairs in the order top-left, top-right, bottom-right,
            // bottom-left. Here only the top-right corner is square.
            drawable.cornerRadii = floatArrayOf(radius, radius, 0f, 0f, radius, radius, radius, radius)
        } else {
            // SUPPORT SIDE (Left)
            holder.tvSender.text = "Support • $formattedTime"
            holder.root.gravity = Gravity.START
            holder.tvSender.gravity = Gravity.START
            drawable.setColor(Color.parseColor("#242424")) // Surface Grey
            // Here only the top-left corner is square, mirroring the user bubble.
            drawable.cornerRadii = floatArrayOf(0f, 0f, radius, radius, radius, radius, radius, radius)
        }
        
        holder.bubbleContainer.background = drawable
    }

    private fun formatToLocalTime(utcString: String): String {
        return try {
            val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            utcFormat.timeZone = TimeZone.getTimeZone("UTC")
            // Bad input such as an empty string makes parse throw, and the catch below returns the
            // raw text, so the header reads "You • ".
            val date = utcFormat.parse(utcString) ?: return utcString
            
            // Render the UTC timestamp in the device's time zone
            val localFormat = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())
            localFormat.timeZone = TimeZone.getDefault()
            // For example, a stored time of 14:30:00 in UTC shows as 4:30 PM on a device set to
            // UTC+2.
            localFormat.format(date)
        } catch (e: Exception) {
            utcString
        }
    }

    override fun getItemCount() = messages.size

    fun updateData(newMessages: List<JSONObject>) {
        // The list is cleared and refilled rather than replaced because the messages property is
        // read-only.
        messages.clear()
        messages.addAll(newMessages)
        notifyDataSetChanged()
    }
}
