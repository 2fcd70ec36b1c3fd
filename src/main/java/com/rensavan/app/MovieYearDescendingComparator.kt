/*
 * Orders movies newest year first by comparing year values with the operands swapped.
 */
package com.rensavan.app

import kotlin.comparisons.compareValues

class MovieYearDescendingComparator : Comparator<Movie> { override fun compare(a: Movie, b: Movie): Int = compareValues(b.year, a.year) }
