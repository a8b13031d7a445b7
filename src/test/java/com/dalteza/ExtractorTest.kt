/*
 * Integration tests against a GreenMail IMAP server and a RabbitMQ broker on localhost. Setup
 * gives bob two INBOX mails and one Archive mail. The tests check the output files' subjects.
 */
package com.dalteza

import com.fasterxml.jackson.databind.ObjectMapper
import com.icegreen.greenmail.junit.GreenMailRule
import com.icegreen.greenmail.util.GreenMailUtil.newMimeMessage
import com.icegreen.greenmail.util.ServerSetupTest
import com.rabbitmq.client.ConnectionFactory
import com.sun.net.httpserver.HttpServer
import org.junit.*
import java.io.File
import java.net.InetSocketAddress

class ExtractorTest {
    @get:Rule
    val mail = GreenMailRule(ServerSetupTest.IMAP)
    /**
     * The api file is written by the test's own HTTP handler.
     */
    val files = listOf("INBOX", "Archive", "api").map { File("bob_$it.json") }

    @Before
    fun setUp() {
        val user = mail.setUser("bob", "secret")
        for (subject in "ab") user.deliver(newMimeMessage("Subject: $subject\n\n"))
        mail.managers.imapHostManager.createMailbox(user, "Archive").store(newMimeMessage("Subject: c\n\n"))
        files.forEach { it.delete() }
    }

    fun assertSubjects(subjects: String, file: File) {
        // Output is written asynchronously, so this polls up to 100 times at 100 ms until the line
        // count matches.
        for (i in 1..100) if (file.exists() && file.readLines().size == subjects.length) break else Thread.sleep(100)
        // Sorting ignores arrival order: lines with subjects b and a give "ab".
        Assert.assertEquals(subjects, file.readLines().map { ObjectMapper().readTree(it)["subject"].asText() }.sorted().joinToString(""))
    }

    @Test
    fun workerSendsEachMailToFileThenApi() {
        val channel = ConnectionFactory().newConnection().createChannel()
        // Clears messages left over from earlier runs.
        channel.queueDelete("test")
        val job = """{"host":"localhost","port":3143,"username":"bob","password":"secret","folder":"INBOX"}""".toByteArray()
        RabbitMqReceiver.execute(arrayOf("test"))
        // The worker must survive this bad message to process the next job.
        channel.basicPublish("", "test", null, "not json".toByteArray())
        channel.basicPublish("", "test", null, job)
        assertSubjects("ab", files[0])

        // Port 0 lets the system pick a free port, read back below.
        val api = HttpServer.create(InetSocketAddress(0), 0)
        api.createContext("/") { files[2].appendText(String(it.requestBody.readBytes()) + "\n"); it.sendResponseHeaders(200, -1); it.close() }
        api.start()
        RabbitMqReceiver.execute(arrayOf("test", "localhost", "guest", "guest", "http://localhost:${api.address.port}/"))
        channel.basicPublish("", "test", null, job)
        assertSubjects("ab", files[2])
    }

    @Test
    fun directRunExtractsEveryFolder() {
        execute(arrayOf("localhost:3143", "bob", "secret"))
        assertSubjects("ab", files[0])
        assertSubjects("c", files[1])
    }
}
