/*
 * Returns a new JVMPlatform on each call; no instance is cached.
 */
package de.norvivio.talbezo

fun getPlatform(): Platform = JVMPlatform()
