/*
 * Keeps single sign-on server state in five MongoDB collections: cookie to user info, access token
 * to user info, code to cookie, cookie plus random value to code request, and code to reset
 * confirmation. Each setter inserts a new document holding the key fields and the value as compact
 * circe JSON, without replacing earlier ones. Each getter filters with the matching lookup, takes
 * the first document and decodes its JSON field. Only reset confirmations carry an expireAt date.
 * All work is returned as Monix Tasks that do nothing until run.
 */
package ambience.simplesso

import ambience.util.DBHelper
import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters._

import server._
import ServerModel._

class MongoDBSSOServerState(mongoDB: MongoDB) extends SSOServerState {

  val cookieMap = new RichMongoCollection(mongoDB.database.getCollection("SSOStateCookieMap"))
  val loginMap  = new RichMongoCollection(mongoDB.database.getCollection("SSOStateLoginMap"))
  val codeMap   = new RichMongoCollection(mongoDB.database.getCollection("SSOStateCodeMap"))
  val tokenMap  = new RichMongoCollection(mongoDB.database.getCollection("SSOStateTokenMap"))
  val resetMap  = new RichMongoCollection(mongoDB.database.getCollection("SSOStateResetMap"))

  // Runs during construction and must stay below the collection fields, since resetMap is still
  // null before its initialiser runs.
  init()

  def init(): Unit = {
    // Indexes resetMap on the expireAt date that setResetConfirmation writes into each document.
    DBHelper.setExpireAtIndex(resetMap, "expireAt", 0L)
  }

  def getUserInfo(c: Cookie): Task[Option[UserInfo]] = for {
    // Reads every match and keeps the head, because repeated setUserInfo calls for one cookie
    // leave several documents.
    optDoc <- cookieMap.findO(lookup(c)).toListL.map(_.headOption)
    reply  <- Task(optDoc flatMap buildUserInfo)
  } yield reply

  def setUserInfo(c: Cookie, info: UserInfo): Task[Unit] = {
    val doc = Document("name" -> BsonString(c.name), "value" -> BsonString(c.value),
      "userInfo" -> BsonString(info.asJson.noSpaces))
    // A plain insert, so setting the same cookie twice stores two documents rather than updating
    // one.
    cookieMap.insertOneT(doc).map(_ => ())
  }

  /**
   * Removes every matching document, so duplicates inserted by repeated sets go as well.
   */
  def deleteUserInfo(c: Cookie): Task[Unit] = cookieMap.deleteManyT(lookup(c)).map(_ => ())

  def getUserInfo(tok: AccessToken): Task[Option[UserInfo]] = for {
    optDoc <- tokenMap.findO(lookup(tok)).firstOptionL
    reply  <- Task(optDoc flatMap buildUserInfo)
  } yield reply

  def setUserInfo(tok: AccessToken, info: UserInfo): Task[Unit] = {
    val doc = Document("token" -> BsonString(tok.token), "userInfo" -> BsonString(info.asJson.noSpaces))
    tokenMap.insertOneT(doc).map(_ => ())
  }

  /**
   * Removes all documents for the token, matching the insert-only setter above.
   */
  def deleteUserInfo(tok: AccessToken): Task[Unit] = tokenMap.deleteManyT(lookup(tok)).map(_ => ())

  def getCookie(code: Code): Task[Option[Cookie]] = for {
    optDoc <- codeMap.findO(lookup(code)).firstOptionL
    reply  <- Task(optDoc flatMap buildCookie)
  } yield reply

  def setCookie(code: Code, cookie: Cookie): Task[Unit] = {
    val doc = Document("code" -> BsonString(code), "cookie" -> BsonString(cookie.asJson.noSpaces))
    codeMap.insertOneT(doc).map(_ => ())
  }

  /**
   * Removes only one document, so if a code was set twice, getCookie still finds the other.
   */
  def deleteCookie(code: Code): Task[Unit] = codeMap.deleteOneT(lookup(code)).map(_ => ())

  def getCodeRequest(cookieRnd: CookieRnd): Task[Option[CodeRequest]] = for {
    optDoc <- loginMap.findO(lookup(cookieRnd)).firstOptionL
    reply  <- Task(optDoc flatMap buildCodeRequest)
  } yield reply

  def setCodeRequest(cookieRnd: CookieRnd, cr: CodeRequest): Task[Unit] = {
    val doc = Document("name" -> BsonString(cookieRnd.cookie.name), "value" -> BsonString(cookieRnd.cookie.value),
      "rnd" -> BsonString(cookieRnd.rnd), "codeRequest" -> BsonString(cr.asJson.noSpaces))
    loginMap.insertOneT(doc).map(_ => ())
  }

  def deleteCodeRequest(cookieRnd: CookieRnd): Task[Unit] = loginMap.deleteOneT(lookup(cookieRnd)).map(_ => ())

  def getResetConfirmation(code: Code): Task[Option[ResetConfirmation]] = for {
    optDoc <- resetMap.findO(lookup(code)).firstOptionL
    reply  <- Task(optDoc flatMap buildResetConfirmation)
  } yield reply

  def setResetConfirmation(code: Code, reset: ResetConfirmation): Task[Unit] = {
    // Deadline in epoch milliseconds; a ResetLinkExpiryMs of 3600000 would put it one hour after
    // the call.
    val expireAt = BsonDateTime(System.currentTimeMillis + ResetHandler.ResetLinkExpiryMs)
    val doc = Document("code" -> BsonString(code), "reset" -> BsonString(reset.asJson.noSpaces), "expireAt" -> expireAt)
    resetMap.insertOneT(doc).map(_ => ())
  }

  def deleteResetConfirmation(code: Code): Task[Unit] = resetMap.deleteOneT(lookup(code)).map(_ => ())

  /**
   * Both name and value must match, so a cookie with the same name but a new value finds nothing.
   */
  private def lookup(c: Cookie): Bson = {
    val name = Filters.eq("name", BsonString(c.name))
    val value = Filters.eq("value", BsonString(c.value))
    and(name, value)
  }

  private def lookup(tok: AccessToken): Bson = Filters.eq("token", BsonString(tok.token))

  private def lookup(code: Code): Bson = Filters.eq("code", BsonString(code))

  /**
   * Uses the same three field names that setCodeRequest writes, and all of them must match.
   */
  private def lookup(cr: CookieRnd): Bson = {
    val name = Filters.eq("name", BsonString(cr.cookie.name))
    val value = Filters.eq("value", BsonString(cr.cookie.value))
    val rnd = Filters.eq("rnd", BsonString(cr.rnd))
    and(name, value, rnd)
  }

  /**
   * A missing field or JSON that fails to decode both become None, so a corrupt entry looks absent
   * to callers.
   */
  private def buildUserInfo(doc: Document): Option[UserInfo] =
    doc.get[BsonString]("userInfo") flatMap { value => decode[UserInfo](value.getValue).toOption }

  private def buildCookie(doc: Document): Option[Cookie] =
    doc.get[BsonString]("cookie") flatMap { value => decode[Cookie](value.getValue).toOption }

  private def buildCodeRequest(doc: Document): Option[CodeRequest] =
    doc.get[BsonString]("codeRequest") flatMap { value => decode[CodeRequest](value.getValue).toOption }

  private def buildResetConfirmation(doc: Document): Option[ResetConfirmation] =
    doc.get[BsonString]("reset") flatMap { value => decode[ResetConfirmation](value.getValue).toOption }
}
