/*
 * Models the row kinds of a list: header, category names, titled carousel with URL and movies,
 * single movie.
 */
package com.rensavan.app

sealed class UgandanItem {
    data class Header(val title: String) : UgandanItem()
    data class Categories(val categories: List<String>) : UgandanItem()
    data class Carousel(val title: String, val url: String, val movies: List<Movie>) : UgandanItem()
    data class MovieItem(val movie: Movie) : UgandanItem()
}
