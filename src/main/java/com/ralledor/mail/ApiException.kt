/*
 * Exception with a message and an integer status that defaults to 0; CaptchaSolver throws it
 * without one.
 */
package com.ralledor.mail

class ApiException(message: String, val status: Int = 0) : Exception(message)
