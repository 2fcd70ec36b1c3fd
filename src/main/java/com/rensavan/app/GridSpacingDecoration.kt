/*
 * Gives grid cells offsets so the gaps between columns and at both edges equal spacingPx, with
 * spacing above the first row and below every row.
 */
package com.rensavan.app

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Even spacing around the cells of a grid of spanCount columns. */
class GridSpacingDecoration(private val spanCount: Int, private val spacingPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        // Left and right split each gap between neighbours: with 3 columns and 12 px, column 0
        // gets 12 and 4, column 1 gets 8 and 8, column 2 gets 4 and 12, so each gap between
        // columns sums to 12.
        outRect.left = spacingPx - column * spacingPx / spanCount
        outRect.right = (column + 1) * spacingPx / spanCount
        if (position < spanCount) outRect.top = spacingPx
        outRect.bottom = spacingPx
    }
}
