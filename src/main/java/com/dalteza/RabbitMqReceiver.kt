/*
 * Consumes JSON jobs from a durable RabbitMQ queue, turns each into a RabbitMqMessage and runs a
 * MailBoxFolderProcessor on it. The consumer thread blocks until every result has been awaited and
 * completed() has been called. Settings live in mutable object fields that execute overwrites from
 * positional arguments before it connects. The delivery callback reads SEND_AS_API and RESULT_API
 * each time a message arrives.
 */
package com.dalteza

import com.fasterxml.jackson.databind.ObjectMapper
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import kotlinx.coroutines.experimental.runBlocking
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

object RabbitMqReceiver {

    private var QUEUE_NAME = "imap_extractor"
    private var HOST = "localhost"
    private var USERNAME = "guest"
    private var PASSWORD = "guest"
    private var RESULT_API: String? = "file"
    private var SEND_AS_API = false

    @JvmStatic fun main(argv: Array<String>) = execute(argv)

    fun execute(argv: Array<String>) {

        if (argv.isNotEmpty()) QUEUE_NAME = argv[0]
        if (argv.size > 1) HOST = argv[1]
        if (argv.size > 2) USERNAME = argv[2]
        if (argv.size > 3) PASSWORD = argv[3]
        // A fifth argument both sets the result target and switches API mode on; with four or
        // fewer arguments, SEND_AS_API stays false and the default target is used.
        if (argv.size > 4) {
            RESULT_API = argv[4]
            SEND_AS_API = true
        }

        val factory = ConnectionFactory()
        factory.host = HOST
        factory.username = USERNAME
        factory.password = PASSWORD
        val connection = factory.newConnection()
        val channel = connection.createChannel()

        // The queue is declared durable, not exclusive and not auto-deleting, so it exists even if
        // no producer has declared it yet.
        channel.queueDeclare(QUEUE_NAME, true, false, false, null)

        println(" [*] Waiting for messages on Connection: $HOST, QUEUE: $QUEUE_NAME, API: $RESULT_API. To exit press CTRL+C")

        // Caps unacknowledged deliveries at one; the ack follows completion.
        channel.basicQos(1)
        val consumer = object : DefaultConsumer(channel) {
            @Throws(IOException::class, UnsupportedEncodingException::class)
            override fun handleDelivery(consumerTag: String?, envelope: Envelope?, properties: AMQP.BasicProperties?, body: ByteArray?) {
                val message = String(body!!, Charset.forName("UTF-8"))

                // A body that does not parse as RabbitMqMessage throws into the catch below, so it
                // is logged instead of stopping the consumer.
                val mapper = ObjectMapper()
                try {
                    val rabbitMqMessage = mapper.readValue(message, RabbitMqMessage::class.java)
                    runBlocking {
                        val processor = MailBoxFolderProcessor(rabbitMqMessage)
                        val response = processor.start(SEND_AS_API, RESULT_API!!)
                        // wait for every pending result before marking the folder as done
                        response.map { val statusCode = it.await() }
                        processor.completed()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()

                } finally {
                    println(" [x] Received '$message'")
                    // Runs once processing ends, so the message is acked whether or not it succeeded.
                    channel.basicAck(envelope!!.deliveryTag, false)
                }
            }
        }
        // autoAck is false, so each delivery stays unacknowledged until the finally block in
        // handleDelivery acks it.
        channel.basicConsume(QUEUE_NAME, false, consumer)
    }
}
