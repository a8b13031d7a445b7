/*
 * Mutable mail-account and folder settings, all defaulting to empty values.
 */
package com.dalteza

class RabbitMqMessage(var host: String = "", var port: Int = 0, var username: String = "", var password: String = "",
        var secureProtocol: String? = null, var folder: String = "")
