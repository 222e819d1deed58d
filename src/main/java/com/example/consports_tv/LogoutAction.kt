/*
 * Singleton item that marks the logout entry for click handling.
 */
package com.example.consports_tv

object LogoutAction
