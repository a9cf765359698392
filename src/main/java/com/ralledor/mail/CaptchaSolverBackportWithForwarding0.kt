/*
 * Declares an empty class with no constructor parameters, fields or methods.
 */
package com.ralledor.mail

class CaptchaSolverBackportWithForwarding0
