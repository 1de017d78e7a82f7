package ambience.simplesso

import ambience.simplesso.server.SSOServerState
import ambience.simplesso.server.ServerModel._
import com.elixirtech.arch.SystemConfig
import com.elixirtech.mongodb.MongoDB
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.junit.Assert._
import org.junit.Test
import org.mongodb.scala.Document
import org.mongodb.scala.model.Filters

import scala.concurrent.Await
import scala.concurrent.duration._

object MongoDBSSOServerStateTest {
  /**
   * Started once when the object first loads; port 0 takes any free port, which is read back on
   * the next line.
   */
  val server = standin.MongoStandIn.start(0)
  val mongoDB = new MongoDB(s"mongodb://127.0.0.1:${server.getLocalAddress.getPort}", new SystemConfig(global))
  val state: SSOServerState = new MongoDBSSOServerState(mongoDB)

  def run[A](task: Task[A]): A = task.runSyncUnsafe(10.seconds)
  def collection(name: String) = mongoDB.database.getCollection(name)
}

class MongoDBSSOServerStateTest {
  import MongoDBSSOServerStateTest._
  import state._

  val info = UserInfo("alice", "Alice", "alice@example.com")
  val request = CodeRequest("portal", "http://localhost/callback", "s3")

  /**
   * The second get proves delete removed the entry, not just that set wrote it.
   */
  def storedUntilDeleted[A](set: Task[Unit], get: Task[Option[A]], delete: Task[Unit], value: A): Unit = {
    run(set)
    assertEquals(Some(value), run(get))
    run(delete)
    assertEquals(None, run(get))
  }

  @Test def userInfoByCookie(): Unit = {
    val cookie = Cookie("SSO", "c1")
    // Setting twice before a single delete checks that a repeated set leaves nothing behind after
    // that delete.
    storedUntilDeleted(setUserInfo(cookie, info) >> setUserInfo(cookie, info), getUserInfo(cookie), deleteUserInfo(cookie), info)
  }

  @Test def userInfoByAccessToken(): Unit = {
    val token = AccessToken("t1")
    storedUntilDeleted(setUserInfo(token, info) >> setUserInfo(token, info), getUserInfo(token), deleteUserInfo(token), info)
  }

  @Test def cookieByCode(): Unit = {
    val cookie = Cookie("SSO", "c2")
    storedUntilDeleted(setCookie("code-2", cookie), getCookie("code-2"), deleteCookie("code-2"), cookie)
  }

  @Test def codeRequestByCookieRnd(): Unit = {
    val cookieRnd = CookieRnd(Cookie("SSO", "c3"), "r3")
    storedUntilDeleted(setCodeRequest(cookieRnd, request), getCodeRequest(cookieRnd), deleteCodeRequest(cookieRnd), request)
  }

  @Test def resetConfirmationByCode(): Unit = {
    val reset = ResetConfirmation("alice")
    storedUntilDeleted(setResetConfirmation("code-4", reset), getResetConfirmation("code-4"),
      deleteResetConfirmation("code-4"), reset)
  }

  @Test def keysMatchOnlyWhenEveryPartIsEqual(): Unit = {
    val cookieRnd = CookieRnd(Cookie("SSO", "c5"), "r5")
    run(setUserInfo(cookieRnd.cookie, info))
    run(setCodeRequest(cookieRnd, request))
    assertEquals(None, run(getUserInfo(Cookie("SSO", "other"))))
    assertEquals(None, run(getCodeRequest(cookieRnd.copy(rnd = "other"))))
  }

  /**
   * Writes the stored layout by hand, with name, value and a userInfo that is not valid JSON, to
   * show that a bad entry reads as None instead of failing.
   */
  @Test def undecodableEntryReadsBackAsNone(): Unit = {
    Await.result(collection("SSOStateCookieMap").insertOne(
      Document("name" -> "SSO", "value" -> "c6", "userInfo" -> "{not json")).toFuture(), 10.seconds)
    assertEquals(None, run(getUserInfo(Cookie("SSO", "c6"))))
  }

  @Test def resetEntryExpiresOneHourAfterItIsSet(): Unit = {
    val before = System.currentTimeMillis
    run(setResetConfirmation("code-7", ResetConfirmation("alice")))
    val after = System.currentTimeMillis
    val doc = Await.result(collection("SSOStateResetMap").find(Filters.eq("code", "code-7")).head(), 10.seconds)
    val expireAt = doc("expireAt").asDateTime.getValue
    // 3600000 ms is one hour, matching ResetHandler.ResetLinkExpiryMs; bracketing with clock
    // readings taken before and after the set allows for its duration.
    assertTrue(expireAt >= before + 3600000L && expireAt <= after + 3600000L)

    val indexes = Await.result(collection("SSOStateResetMap").listIndexes().toFuture(), 10.seconds)
    val ttl = indexes.find(_("key").asDocument.containsKey("expireAt"))
    assertEquals(Some(0L), ttl.map(_("expireAfterSeconds").asNumber.longValue))
  }
}
