package com.rensavan.app

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide store of movies keyed by id plus a search cache keyed by trimmed, lowercased query;
 * both grow without eviction.
 */
object GlobalCatalogManager {
    // ConcurrentHashMap for fast, thread-safe lookups
    private val catalog = ConcurrentHashMap<String, Movie>()
    
    // In-Memory search cache for Instant results
    private val searchCache = ConcurrentHashMap<String, List<Movie>>()

    fun addMovie(movie: Movie) {
        // Movies with an empty id are dropped, so they never appear in local search results.
        if (movie.id.isNotEmpty()) {
            catalog[movie.id] = movie
        }
    }

    fun addMovies(movies: List<Movie>) {
        movies.forEach { addMovie(it) }
    }
    
    /**
     * Get cached search results for an exact query.
     */
    fun getCachedSearch(query: String): List<Movie>? {
        // Normalised the same way as cacheSearch and searchLocal, so "  Matrix " and "matrix"
        // share one entry.
        return searchCache[query.trim().lowercase()]
    }
    
    /**
     * Store search results in the local cache.
     */
    fun cacheSearch(query: String, results: List<Movie>) {
        val key = query.trim().lowercase()
        // A blank query is not cached, but its results are also not added to the catalog.
        if (key.isNotEmpty()) {
            searchCache[key] = results
            addMovies(results) // Also add them to the main catalog
        }
    }

    /**
     * Searches the global catalog for movies matching the query, ranked by score.
     */
    fun searchLocal(query: String): List<Movie> {
        val cleanQuery = query.trim().lowercase()
        // Queries under two characters after trimming always return empty, before any cache
        // lookup.
        if (cleanQuery.length < 2) return emptyList() // Require at least 2 chars

        // First, check if we have a cached exact match for this query
        getCachedSearch(cleanQuery)?.let { return it }

        // Otherwise, filter manually
        val queryWords = cleanQuery.split(Regex("\\s+")).filter { it.isNotEmpty() }

        val finalResults = catalog.values.mapNotNull { movie ->
            val title = movie.title.lowercase()
            val vjName = movie.vjName.lowercase()
            val desc = movie.description.lowercase()
            
            // Example: title "the matrix" for query "matrix" scores 300 for the contains match
            // plus 100 for the one word, giving 400.
            var score = 0
            
            // Exact match or starts with gets highest score
            if (title == cleanQuery) score += 1000
            else if (title.startsWith(cleanQuery)) score += 500
            else if (title.fuzzyContains(cleanQuery)) score += 300
            
            // Partial word matches
            var matchedWords = 0
            // Each query word counts once: a title hit gives 100 and skips the cheaper vjName and
            // description check worth 20.
            queryWords.forEach { word ->
                if (title.fuzzyContains(word)) {
                    score += 100
                    matchedWords++
                } else if (vjName.fuzzyContains(word) || desc.fuzzyContains(word)) {
                    score += 20
                    matchedWords++
                }
            }

            // Only return if there's actually a match
            if (score > 0 && matchedWords > 0) {
                return@mapNotNull Pair(movie, score)
            }
            null
        }
        // Sort by score descending
        .sortedByDescending { it.second }
        .map { it.first }

        // Empty results are not cached, so a query with no hits is rescanned every time and can
        // later match newly added movies.
        if (finalResults.isNotEmpty()) {
            searchCache[cleanQuery] = finalResults
        }
        return finalResults
    }
}
