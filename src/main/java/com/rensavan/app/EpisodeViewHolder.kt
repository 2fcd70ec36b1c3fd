package com.rensavan.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder for the episode list in the player's episodes side panel.
 * Holds no extra view references; callers look up child views themselves.
 */
class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view)
