package com.ralledor.mail

/**
 * The inbox's server calls, each handed to the piece that already does that work. Callers run
 * these off the main thread, and every failure reaches them uncaught.
 */
object ApiRepository {
    suspend fun folders(token: String): List<MailFolder> = fetchFolders(token)

    suspend fun archiveMessage(token: String, m: Message, archiveId: String) = ArchiveMoveTask(token, m, archiveId).run()

    suspend fun deleteMessage(token: String, m: Message) = DeleteTask(token, m).run()

    suspend fun setStarOnServer(token: String, m: Message) = sendToggleStar(token, m)
}
