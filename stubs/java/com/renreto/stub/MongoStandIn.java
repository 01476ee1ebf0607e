// Stand-in for a MongoDB server: mongo-java-server's in-memory backend on 127.0.0.1 (data lives as long as the process).
package com.renreto.stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	/** args[0]: the port to listen on (the one in config.properties' MONGO_URI). */
	public static void main(String[] args) {
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", Integer.parseInt(args[0]));
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
	}
}
