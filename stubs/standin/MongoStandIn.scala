// Stand-in for a MongoDB server: mongo-java-server's in-memory backend on 127.0.0.1.
// In memory only; it records a TTL index but never deletes expired documents.
package standin

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoStandIn {
  // Port 0 binds any free port.
  def start(port: Int): MongoServer = {
    val server = new MongoServer(new MemoryBackend)
    server.bind("127.0.0.1", port)
    server
  }

  def main(args: Array[String]): Unit = {
    val server = start(args.headOption.map(_.toInt).getOrElse(27017))
    println(s"MongoDB stand-in listening on ${server.getLocalAddress}")
    Thread.currentThread.join()
  }
}
