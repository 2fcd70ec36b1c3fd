/*
 * Hands the hero list to the feed adapter while the fragment is added.
 */
package com.rensavan.app

internal suspend fun HomeFragment.updateHeroSection(heroList: List<Movie>) {
    if (isAdded) homeFeedAdapter.updateHero(heroList)
}
