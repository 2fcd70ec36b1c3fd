/*
 * Shows a list of CastMember entries as rows with a name and a Glide-loaded avatar, and opens
 * SeeAllActivity with an actor search when a row is tapped. On each bind, the code first finds the
 * Activity behind the view's context. If that activity is finishing or destroyed, it returns
 * before loading the image or setting the click handler. updateCast swaps in a new list and
 * redraws every row.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.net.URLEncoder

class CastAdapter(private var cast: List<CastMember>) : RecyclerView.Adapter<CastAdapter.CastViewHolder>() {

    inner class CastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.cast_avatar)
        val name: TextView = itemView.findViewById(R.id.cast_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CastViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cast_member, parent, false)
        return CastViewHolder(view)
    }

    override fun onBindViewHolder(holder: CastViewHolder, position: Int) {
        val member = cast[position]
        holder.name.text = member.name

        val context = holder.avatar.context
        // Walk the wrapper chain to find the hosting activity, if any
        var baseContext: Context? = context
        var safeActivity: Activity? = null
        // The loop ends once the context is no longer a ContextWrapper. If no Activity is found in
        // the chain, safeActivity stays null and binding goes on as normal.
        while (baseContext is ContextWrapper) {
            if (baseContext is Activity) {
                safeActivity = baseContext
                break
            }
            baseContext = baseContext.baseContext
        }
        if (safeActivity != null && (safeActivity.isDestroyed || safeActivity.isFinishing)) return
        // The request is bound to the application context, so Glide ties it to the application's
        // lifecycle rather than to the hosting activity.
        Glide.with(context.applicationContext)
            .load(member.avatarUrl)
            .centerCrop()
            .placeholder(R.drawable.ic_person_placeholder)
            .error(R.drawable.ic_person_placeholder)
            .into(holder.avatar)

        holder.itemView.setOnClickListener {
            val intent = Intent(context, SeeAllActivity::class.java).apply {
                putExtra("category_title", member.name)
                // The name is URL-encoded so it can go in the query string, for example "Tom
                // Hanks" becomes "Tom+Hanks".
                val encodedName = URLEncoder.encode(member.name, "UTF-8")
                putExtra("category_url", "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=actor_search&name=$encodedName")
                putExtra("hero_banner_url", member.avatarUrl)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount() = cast.size

    /**
     * Every row is rebound because the adapter is not told which positions changed.
     */
    fun updateCast(newCast: List<CastMember>) {
        cast = newCast
        notifyDataSetChanged()
    }
}
