/*
 * Checks MongoDao's insert, query, paging, counting, removal and unique index in push_db. An empty
 * BasicDBObject matches every document, so the After method empties both collections.
 */
package com.renreto.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoException;

/** MongoDao against the MongoDB stand-in, in push_db collections starting "utiltest_". */
public class MongoDaoTest {
	private static final String COLL = "utiltest_coll", UNIQUE = "utiltest_unique";
	private final MongoDao dao = MongoDao.newInstance("push_db");

	@After
	public void cleanUp() {
		dao.removeObject(COLL, new BasicDBObject());
		dao.removeObject(UNIQUE, new BasicDBObject());
	}

	@Test
	public void addQueryPageCountAndRemove() {
		for (int i = 0; i < 5; i++) {
			dao.add(COLL, new BasicDBObject("n", i).append("odd", i % 2 == 1));
		}
		List<Map<String, Object>> odd = dao.query(COLL, new BasicDBObject("odd", true));
		assertEquals(2, odd.size());
		assertEquals(new HashSet<Object>(Arrays.asList(1, 3)), new HashSet<Object>(Arrays.asList(odd.get(0).get("n"), odd.get(1).get("n"))));
		// With five documents n=0..4, two results starting at n=3 mean the first argument skips
		// three documents and the second caps the page at ten. The expectation assumes insertion
		// order, since no sort is given.
		List<DBObject> page = dao.getPage(COLL, 3, 10);
		assertEquals(2, page.size());
		assertEquals(3, page.get(0).get("n"));
		assertEquals(5, dao.count(COLL));
		assertEquals(3, dao.count(COLL, new BasicDBObject("odd", false)));
		// getN is the number of documents removed: those with n=0, 2 and 4.
		assertEquals(3, dao.removeObject(COLL, new BasicDBObject("odd", false)).getN());
		assertEquals(2, dao.count(COLL));
	}

	@Test
	public void uniqueIndexRefusesASecondEqualKey() {
		dao.setEnsureIndex(UNIQUE, "uid");
		dao.add(UNIQUE, new BasicDBObject("uid", "u1"));
		try {
			dao.add(UNIQUE, new BasicDBObject("uid", "u1"));
			fail();
		} catch (MongoException.DuplicateKey e) {
			assertEquals(1, dao.count(UNIQUE, new BasicDBObject("uid", "u1")));
		}
	}
}
