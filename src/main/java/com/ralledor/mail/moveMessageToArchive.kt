package com.ralledor.mail

fun moveMessageToArchive(token: String, d: MessageDetail, archiveId: String) =
    ApiClient.moveMessage(token, d.id, archiveId)
