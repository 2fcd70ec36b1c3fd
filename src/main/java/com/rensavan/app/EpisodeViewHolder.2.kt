package com.rensavan.app

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** ViewHolder for the episode list in the episodes bottom sheet. */
class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view)
