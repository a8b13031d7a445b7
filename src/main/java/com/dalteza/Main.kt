/*
 * Connects to the IMAP store named by host:port, user and password, then runs a
 * MailBoxFolderProcessor on each listed folder that holds messages, one folder after another,
 * before closing the store.
 */
package com.dalteza

import kotlinx.coroutines.experimental.runBlocking
import javax.mail.Folder

fun main(args: Array<String>) = execute(args)

fun execute(args: Array<String>) {
    if (args.size < 3) {
        print("Usage: java -jar app.jar hostname:port username password [ssl]")
        return
    }
    // Destructuring needs both parts, so an argument without a colon throws before any connection
    // is made.
    val (host, port) = args[0].split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
    val (username, password) = arrayOf(args[1], args[2])
    val secureProtocol = if (args.size == 4) args[3] else null
    val store = imapStore(secureProtocol)
    store.connect(host, port.toInt(), username, password)
    for (folder in store.defaultFolder.list("*")) {
        // The type check runs first, so messageCount is only queried on folders that can hold
        // messages.
        if (folder.type and Folder.HOLDS_MESSAGES == 0 || folder.messageCount == 0) continue
        val processor = MailBoxFolderProcessor(RabbitMqMessage(host, port.toInt(), username, password, secureProtocol, folder.fullName))
        runBlocking { processor.start(false, "file").forEach { it.await() } }
        processor.completed()
    }
    store.close()
}
