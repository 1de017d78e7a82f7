// Stand-in for the framework's audit API (com.elixirtech.api).
package com.elixirtech.api

object AuditAPI {
  case class AuditMessage(user: String, component: Component, action: Action)
  case class Component(module: String, component: String)
  case class Action(success: Boolean, obj: String, verb: String, info: Option[String], extras: Map[String, String])

  trait AuditAppender {
    def append(access: AuditMessage): Unit
  }
}
