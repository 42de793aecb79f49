/*
 * Reports the running Java version as the JVM platform's name.
 */
package de.norvivio.talbezo

class JVMPlatform: Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
