/*
 * Writes audit messages as BSON documents into the IdentityAudit collection of the MongoDB logs
 * database, and reads them back into AuditMessage values. The class's append builds each document
 * through the companion's toMongoDocument and inserts it without waiting for the result. That
 * document also carries the user, a timestamp, the run id and process ids. fromMongoDocument
 * reverses the field mapping, so the key names in both methods must stay in step.
 */
package ambience.simplesso.identity

import com.elixirtech.api.AuditAPI._
import com.elixirtech.arch.{Elixir, LoggingHelper2, SystemConfig}
import com.elixirtech.arch.info.{JavaPID, RunInfo}
import com.elixirtech.mongodb.{BsonUtils, DBUtils, MongoDB}
import org.bson.{BsonBoolean, BsonDocument, BsonInt32, BsonString}
import org.mongodb.scala._

import scala.concurrent.ExecutionContext

class SSOAuditAppender(mongoDB: MongoDB) extends AuditAppender with LoggingHelper2 {
  /**
   * Implicit context that runs the failed.foreach callback on the insert future.
   */
  implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt

  private lazy val eventsCollection: MongoCollection[Document] =
    mongoDB.logs.getCollection(SSOAuditAppender.Collection)

  lazy val config: SystemConfig = mongoDB.sysConfig

  // Fire-and-forget insert; failures are only logged
  def append(access: AuditMessage): Unit =
    eventsCollection.insertOne(SSOAuditAppender.toMongoDocument(access)).toFuture().failed.foreach(ex =>
      log.error(s"Error writing audit: $ex"))
}

object SSOAuditAppender {
  val Collection = "IdentityAudit"

  private val pid: BsonString                = new BsonString(JavaPID.value)
  /**
   * Worked out once when the object loads; when it is None, no document ever gets a pidMachine
   * field.
   */
  private val pidMachine: Option[BsonString] = BsonUtils.pidMachine(pid)

  /**
   * Lazy, so RunInfo is fetched from Elixir when the first document is built, not when the object
   * loads.
   */
  private lazy val runValue: BsonInt32 = new BsonInt32(Elixir.get[RunInfo].runId)

  def toMongoDocument(am: AuditMessage): Document = {
    val doc = new BsonDocument
    doc.append("user", new BsonString(am.user))
    DBUtils.appendTimestamp(doc, System.currentTimeMillis)
    doc.append("run", runValue)
    doc.append("pid", pid)
    pidMachine.foreach(doc.append("pidMachine", _))

    doc.append("module", new BsonString(am.component.module))
    doc.append("component", new BsonString(am.component.component))
    doc.append("success", new BsonBoolean(am.action.success))
    doc.append("object", new BsonString(am.action.obj))
    doc.append("verb", new BsonString(am.action.verb))

    // A missing info or empty extras leaves its key out, which fromMongoDocument reads back as
    // None and an empty Map.
    am.action.info.foreach(info => doc.append("info", new BsonString(info)))
    if (am.action.extras.nonEmpty)
      doc.append("extras", DBUtils.toBsonMap(am.action.extras))
    Document(doc)
  }

  def fromMongoDocument(doc: Document): AuditMessage = {
    // Required fields: a missing key or a different BSON type throws instead of giving a partial
    // message.
    val user      = doc("user").asString.getValue
    val module    = doc("module").asString.getValue
    val component = doc("component").asString.getValue
    val success   = doc("success").asBoolean.getValue
    val obj       = doc("object").asString.getValue
    val verb      = doc("verb").asString.getValue
    val info      = doc.get("info").map(_.asString().getValue)
    val extras    = doc.get("extras").map(DBUtils.toMap(_)).getOrElse(Map())
    AuditMessage(user, Component(module, component), Action(success, obj, verb, info, extras))
  }
}
