/*
 * Reads every message in one IMAP folder named by a queue message and turns its sender,
 * recipients, subject and sent date into a JSON line. Each line is handed to an async job that
 * either POSTs it to a result URL or appends it to a file named after the user and folder. The
 * folder and store connect lazily on the first call to start, and completed closes both.
 */
package com.dalteza

import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.experimental.async
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import javax.mail.Folder
import javax.mail.Message.RecipientType.TO
import javax.mail.Session

/**
 * Any non-null secureProtocol selects "imaps", whatever its value.
 */
fun imapStore(secureProtocol: String?) = Session.getInstance(Properties()).getStore(if (secureProtocol != null) "imaps" else "imap")

class MailBoxFolderProcessor(private val message: RabbitMqMessage) {

    private val store = imapStore(message.secureProtocol)
    private val mapper = ObjectMapper()
    private val folder by lazy {
        store.connect(message.host, message.port, message.username, message.password)
        store.getFolder(message.folder).also { it.open(Folder.READ_ONLY) }
    }

    // Returns one unawaited Deferred per message.
    fun start(sendAsApi: Boolean, resultApi: String) = folder.messages.map {
        val json = mapper.writeValueAsString(mapOf("folder" to message.folder, "from" to it.from?.joinToString(),
                "to" to it.getRecipients(TO)?.joinToString(), "subject" to it.subject, "date" to it.sentDate))
        async {
            if (sendAsApi) (URL(resultApi).openConnection() as HttpURLConnection).run {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(json.toByteArray()) }
                // Reading responseCode sends the request and waits for the reply.
                responseCode
            } else File("${message.username}_${message.folder}.json".replace("/", "_")).appendText(json + "\n")
        }
    }

    fun completed() {
        folder.close(false)
        store.close()
        println(" [x] Done '${message.folder}'")
    }
}
