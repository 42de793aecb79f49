/*
 * Contract for platform details; implementations supply a readable name string.
 */
package de.norvivio.talbezo

interface Platform {
    val name: String
}
