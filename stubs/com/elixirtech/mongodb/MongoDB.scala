// Stand-in for the framework's MongoDB helpers (com.elixirtech.mongodb), over the Scala driver.
package com.elixirtech.mongodb

import java.net.InetAddress

import com.elixirtech.arch.SystemConfig
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDateTime, BsonDocument, BsonString, BsonValue}
import org.bson.conversions.Bson
import org.mongodb.scala.{Document, MongoClient, MongoCollection, MongoDatabase}
import org.mongodb.scala.result.{DeleteResult, InsertOneResult}

import scala.jdk.CollectionConverters._
import scala.util.Try

class MongoDB(uri: String, val sysConfig: SystemConfig) {
  private val client = MongoClient(uri)
  val database: MongoDatabase = client.getDatabase("sso")
  val logs: MongoDatabase = client.getDatabase("sso_logs")
}

class RichMongoCollection(val collection: MongoCollection[Document]) {
  def findO(filter: Bson): Observable[Document] = Observable.fromReactivePublisher(collection.find(filter))

  def insertOneT(doc: Document): Task[InsertOneResult] = Task.deferFuture(collection.insertOne(doc).toFuture())

  def deleteOneT(filter: Bson): Task[DeleteResult] = Task.deferFuture(collection.deleteOne(filter).toFuture())

  def deleteManyT(filter: Bson): Task[DeleteResult] = Task.deferFuture(collection.deleteMany(filter).toFuture())
}

object BsonUtils {
  def pidMachine(pid: BsonString): Option[BsonString] =
    Try(InetAddress.getLocalHost.getHostName).toOption.map(host => new BsonString(s"${pid.getValue}@$host"))
}

object DBUtils {
  def appendTimestamp(doc: BsonDocument, millis: Long): Unit = doc.append("timestamp", new BsonDateTime(millis))

  def toBsonMap(m: Map[String, String]): BsonDocument = {
    val doc = new BsonDocument
    m.foreach { case (k, v) => doc.append(k, new BsonString(v)) }
    doc
  }

  def toMap(v: BsonValue): Map[String, String] =
    v.asDocument.entrySet.asScala.map(e => e.getKey -> e.getValue.asString.getValue).toMap
}
