/*
 * Shows category names as cards and passes the tapped name to the onClick callback. An entry equal
 * to "All", in any letter case, gets a plain dark card with an icon and no background image. Every
 * other entry gets a scrim and a poster drawable picked by its position. Both branches set the
 * icon and scrim visibility, the card color and the text color, so a recycled card does not keep
 * the other style.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.card.MaterialCardView

class CategoryAdapter(
    private val categories: List<String>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    // 10 poster backgrounds, cycled by position
    private val posterIds = intArrayOf(
        R.drawable.onboard_poster_1,
        R.drawable.onboard_poster_2,
        R.drawable.onboard_poster_3,
        R.drawable.onboard_poster_4,
        R.drawable.onboard_poster_5,
        R.drawable.onboard_poster_6,
        R.drawable.onboard_poster_7,
        R.drawable.onboard_poster_8,
        R.drawable.onboard_poster_9,
        R.drawable.onboard_poster_10
    )

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCategory: TextView = itemView.findViewById(R.id.tv_category)
        val ivBg: ImageView = itemView.findViewById(R.id.iv_bg)
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val vScrim: View = itemView.findViewById(R.id.v_scrim)
        // The layout's root view must be a MaterialCardView, or this cast throws when the holder
        // is created.
        val card: MaterialCardView = itemView as MaterialCardView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.tvCategory.text = category
        holder.itemView.setOnClickListener { onClick(category) }

        // The check ignores case, so "all" and "ALL" also get the plain style.
        if (category.equals("All", ignoreCase = true)) {
            // The image is cleared here because a recycled holder may still show a poster from an
            // earlier bind.
            holder.ivBg.setImageDrawable(null)
            holder.ivIcon.visibility = View.VISIBLE
            holder.vScrim.visibility = View.GONE
            holder.card.setCardBackgroundColor(Color.parseColor("#0C2B22"))
            holder.tvCategory.setTextColor(Color.WHITE)
        } else {
            holder.ivIcon.visibility = View.GONE
            holder.vScrim.visibility = View.VISIBLE
            holder.card.setCardBackgroundColor(Color.parseColor("#121212"))
            holder.tvCategory.setTextColor(Color.WHITE)
            
            // The index wraps around the ten posters. For example, position 12 gives 12 % 10 = 2,
            // which is onboard_poster_3.
            val posterRes = posterIds[position % posterIds.size]
            Glide.with(holder.ivBg.context)
                .load(posterRes)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.ivBg)
        }
    }

    override fun getItemCount(): Int = categories.size
}
