/*
 * Holds a RecyclerView row view without adding any fields or behavior.
 */
package com.rensavan.app

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class SubtitleViewHolder(v: View) : RecyclerView.ViewHolder(v)
