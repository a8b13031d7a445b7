package com.dalteza

fun execute(args: Array<String>) {
    if (args.size < 3) {
        print("Usage: java -jar app.jar hostname:port username password [ssl]")
        return
    }
    // Needs "host:port"; a missing or empty port makes this destructuring throw.
    val (host, port) = args[0].split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
    val (username, password) = arrayOf(args[1], args[2])
    val secureProtocol = if (args.size == 4) args[3] else null
}
