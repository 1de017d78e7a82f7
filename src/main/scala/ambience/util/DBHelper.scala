/*
 * Makes MongoDB delete a collection's documents once a date field plus a delay has passed; with a
 * delay of 0, each document goes at the field's own time.
 */
package ambience.util

import java.util.concurrent.TimeUnit

import com.elixirtech.mongodb.RichMongoCollection
import org.mongodb.scala.model.{IndexOptions, Indexes}

import scala.concurrent.Await
import scala.concurrent.duration._

object DBHelper {
  // A TTL index; blocks until the server has made it.
  def setExpireAtIndex(coll: RichMongoCollection, field: String, expireAfterSeconds: Long): Unit = {
    val options = IndexOptions().expireAfter(expireAfterSeconds, TimeUnit.SECONDS)
    Await.result(coll.collection.createIndex(Indexes.ascending(field), options).toFuture(), 30.seconds)
  }
}
