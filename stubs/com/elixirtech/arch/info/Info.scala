// Stand-in for the framework's process information (com.elixirtech.arch.info).
package com.elixirtech.arch.info

case class RunInfo(runId: Int)

object JavaPID {
  val value: String = ProcessHandle.current.pid.toString
}
