/*
 * Holds one row view for a series download list.
 */
package com.rensavan.app

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SeriesDownloadViewHolder(view: View) : RecyclerView.ViewHolder(view)
