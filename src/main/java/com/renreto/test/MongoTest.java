/*
 * Opens a MongoDao on the database push_db and builds an empty query object.
 */
package com.renreto.test;

import com.renreto.util.MongoDao;
import com.mongodb.BasicDBObject;

public class MongoTest {
	public static void main(String[] args){
		MongoDao db = new MongoDao("push_db");
		
		BasicDBObject dbo=new BasicDBObject();
		
	}
}
