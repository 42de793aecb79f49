package de.norvivio.talbezo.firebase

/**
 * Reads a setting from the Java system property of that name, else the environment variable of
 * that name; a blank value counts as unset.
 */
internal fun firebaseSetting(name: String): String? =
    (System.getProperty(name)?.takeIf { it.isNotBlank() } ?: System.getenv(name))?.takeIf { it.isNotBlank() }

fun getFirebaseApiKey(): String? = firebaseSetting("FIREBASE_API_KEY")

fun getFirebaseProjectId(): String? = firebaseSetting("FIREBASE_PROJECT_ID")

// Same JVM getter name as the function, so the property getter gets its own.
@get:JvmName("firebaseApiKey")
val firebaseApiKey: String? get() = getFirebaseApiKey()

@get:JvmName("firebaseProjectId")
val firebaseProjectId: String? get() = getFirebaseProjectId()
