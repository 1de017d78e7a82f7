// Stand-in for the framework's core (com.elixirtech.arch).
package com.elixirtech.arch

import org.slf4j.{Logger, LoggerFactory}

import scala.collection.concurrent.TrieMap
import scala.concurrent.ExecutionContext
import scala.reflect.{classTag, ClassTag}

class SystemConfig(val exeCxt: ExecutionContext)

trait LoggingHelper2 {
  lazy val log: Logger = LoggerFactory.getLogger(getClass)
}

// One instance per type, registered by the hosting server.
object Elixir {
  private val registry = TrieMap.empty[Class[_], Any]

  def register[T: ClassTag](value: T): Unit = registry.put(classTag[T].runtimeClass, value)

  def get[T: ClassTag]: T = registry.getOrElse(classTag[T].runtimeClass,
    throw new NoSuchElementException(s"Nothing registered for ${classTag[T]}")).asInstanceOf[T]
}
