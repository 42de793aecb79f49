package de.norvivio.talbezo.firestore

/**
 * Ein Team-Mitglied.
 *
 * @property id     Firestore Dokument-ID
 * @property email  E-Mail des Mitglieds
 * @property teamName Anzeigename
 */
data class Team(
    val id: String,
    val email: String,
    val teamName: String
) {
    /** Der Team-Name; die E-Mail nur als Fallback, wenn kein Name vergeben wurde. */
    val displayName: String get() = teamName.ifBlank { email }
}
