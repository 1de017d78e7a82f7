package ambience.simplesso

import ambience.simplesso.identity.SSOAuditAppender
import com.elixirtech.api.AuditAPI._
import com.elixirtech.arch.{Elixir, SystemConfig}
import com.elixirtech.arch.info.RunInfo
import com.elixirtech.mongodb.MongoDB
import monix.execution.Scheduler.Implicits.global
import org.junit.Assert._
import org.junit.Test

object SSOAuditAppenderTest {
  val server = standin.MongoStandIn.start(0)
  val mongoDB = new MongoDB(s"mongodb://127.0.0.1:${server.getLocalAddress.getPort}", new SystemConfig(global))
  // Runs once when the object loads, so a RunInfo is in the Elixir registry before any append.
  Elixir.register(RunInfo(7))
}

class SSOAuditAppenderTest {
  import SSOAuditAppenderTest._

  val plain = AuditMessage("carol", Component("SSO", "Reset"), Action(false, "carol", "reset", None, Map()))

  @Test def appendWritesIntoTheLogsDatabase(): Unit = {
    val message = AuditMessage("bob", Component("SSO", "Login"), Action(true, "bob", "login", Some("ok"), Map("ip" -> "local")))
    new SSOAuditAppender(mongoDB).append(message)
    assertEquals(Some(message), Example.firstAudit(mongoDB, "bob").map(SSOAuditAppender.fromMongoDocument))
  }

  @Test def absentInfoAndEmptyExtrasAreLeftOutAndComeBack(): Unit = {
    val doc = SSOAuditAppender.toMongoDocument(plain)
    assertFalse(doc.contains("info") || doc.contains("extras"))
    assertEquals(plain, SSOAuditAppender.fromMongoDocument(doc))
  }

  @Test(expected = classOf[NoSuchElementException])
  def missingRequiredFieldThrows(): Unit =
    // Removing verb from an otherwise valid encoding isolates the missing-field case.
    SSOAuditAppender.fromMongoDocument(SSOAuditAppender.toMongoDocument(plain) - "verb")
}
