package com.ralledor.mail

/**
 * The send request succeeded but some recipients were not delivered. It carries no HTTP code,
 * unlike ApiException.
 */
class PartialDeliveryException(message: String) : Exception(message)
