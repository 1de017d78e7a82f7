/*
 * Manual smoke run of the MongoDB-backed SSO state and the audit appender against a live server,
 * taken from the mongo.uri system property or a local default. Each state map gets a set followed
 * by a get, the last entry deletes and then reads again, and every result is printed. It then
 * appends one audit message and prints it, decoded back, once it appears.
 */
package ambience.simplesso

import ambience.simplesso.identity.SSOAuditAppender
import ambience.simplesso.server.SSOServerState
import ambience.simplesso.server.ServerModel._
import com.elixirtech.api.AuditAPI._
import com.elixirtech.arch.{Elixir, SystemConfig}
import com.elixirtech.arch.info.RunInfo
import com.elixirtech.mongodb.MongoDB
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.Document
import org.mongodb.scala.model.Filters

import scala.annotation.tailrec
import scala.concurrent.Await
import scala.concurrent.duration._

object Example {
  def main(args: Array[String]): Unit = {
    // Throws MatchError unless exactly two arguments, user then cookie value, are given.
    val Array(user, cookieValue) = args
    val mongoDB = new MongoDB(sys.props.getOrElse("mongo.uri", "mongodb://127.0.0.1:27017"), new SystemConfig(global))
    Elixir.register(RunInfo(1))
    val state: SSOServerState = new MongoDBSSOServerState(mongoDB)

    val cookie = Cookie("SSO", cookieValue)
    // Token and code derive from the cookie value: value abc gives token-abc and code-abc.
    val token = AccessToken(s"token-$cookieValue")
    val code = s"code-$cookieValue"
    val cookieRnd = CookieRnd(cookie, "rnd-1")
    val info = UserInfo(user, user.capitalize, s"$user@example.com")

    // x >> y runs x, discards its result and yields y's, so each line prints the get's Option; the
    // last line should print None.
    Seq(
      "user info by cookie" -> (state.setUserInfo(cookie, info) >> state.getUserInfo(cookie)),
      "user info by token" -> (state.setUserInfo(token, info) >> state.getUserInfo(token)),
      "cookie by code" -> (state.setCookie(code, cookie) >> state.getCookie(code)),
      "code request" -> (state.setCodeRequest(cookieRnd, CodeRequest("portal", "http://localhost/cb", "s1")) >>
        state.getCodeRequest(cookieRnd)),
      "reset confirmation" -> (state.setResetConfirmation(code, ResetConfirmation(user)) >> state.getResetConfirmation(code)),
      "user info by cookie after delete" -> (state.deleteUserInfo(cookie) >> state.getUserInfo(cookie))
    ).foreach { case (label, task) => println(s"$label: ${task.runSyncUnsafe(10.seconds)}") }

    new SSOAuditAppender(mongoDB).append(AuditMessage(user, Component("SSO", "Login"), Action(true, user, "login", None, Map("cookie" -> cookieValue))))
    println(s"audit: ${firstAudit(mongoDB, user).map(SSOAuditAppender.fromMongoDocument)}")
  }

  /**
   * append does not wait for its insert, so this polls the audit collection for up to five seconds.
   */
  def firstAudit(mongoDB: MongoDB, user: String): Option[Document] = {
    val coll = mongoDB.logs.getCollection(SSOAuditAppender.Collection)
    @tailrec def poll(tries: Int): Option[Document] =
      Await.result(coll.find(Filters.eq("user", user)).headOption(), 10.seconds) match {
        case None if tries > 0 => Thread.sleep(100); poll(tries - 1)
        case found => found
      }
    // poll(50) queries up to 51 times with 50 sleeps of 100 ms, and if the last query is still
    // empty it returns None.
    poll(50)
  }
}
