/*
 * Holds one cast entry, where the character name defaults to empty.
 */
package com.rensavan.app

data class CastMember(
    val name: String,
    val avatarUrl: String,
    val character: String = ""
)
