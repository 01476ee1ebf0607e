/*
 * Wraps one MongoDB database for inserts, updates, lookups, paging and removal on collections
 * named per call. Both constructors connect, using either the MONGO_URI property or a given host,
 * and store the connection and database in static fields. As a result, every instance and the
 * static methods findUser and collectionSize use whichever database was connected last.
 * newInstance caches the first instance it builds. Paging methods sort by _id ascending, so skip
 * and limit windows stay in a fixed order.
 */
package com.renreto.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoURI;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MongoDao {

	private static Mongo mongo; 	
	private static DB db;	
	private static MongoDao mongoDao;	
	public MongoDao(String dbs){
		try {
			MongoURI mongoURI = new  MongoURI(PropertyUtil.getProperty("MONGO_URI"));
			mongo=new Mongo(mongoURI);
			db=mongo.getDB(dbs);
		} catch (Exception e) {
			// Any connection or URI error becomes an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
	
	
	public MongoDao(String ip,String dbs){
		try {
			MongoURI mongoURI = new  MongoURI("mongodb://"+ip);
			mongo=new Mongo(mongoURI);
			db=mongo.getDB(dbs);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}	
	
	/**
	 * The database name only matters on the first call. Later calls return the cached instance
	 * even for a different name.
	 */
	public static MongoDao newInstance(String dbs){
		if(mongoDao==null){
			mongoDao=new MongoDao(dbs);
		}	
		return mongoDao;
	}
	
	/**
	 * This shares the cached field with the other overload, so whichever runs first decides the
	 * connection.
	 */
	public static MongoDao newInstance(String ip,String dbs){
		if(mongoDao==null){
			mongoDao=new MongoDao(ip,dbs);
		}	
		return mongoDao;
	}
	
	public void setEnsureIndex(String collName,String key){
		DBCollection coll=db.getCollection(collName);	
		// A unique ascending index on one field, so a later insert that repeats that field's value
		// is rejected.
		coll.ensureIndex(new BasicDBObject(key, 1),new BasicDBObject("unique", true)); 
	}	
	
	public void setEnsereUnionIndex(String collName,List<String> list){
		DBCollection coll=db.getCollection(collName);	
		// A null or empty list creates no index. Otherwise the fields form one compound unique
		// index in list order, so only the full combination must be unique.
		if(list!=null&&list.size()>0){
			BasicDBObject basic=new BasicDBObject();
			for (String key : list) {
				basic.put(key, 1);
			}
			coll.ensureIndex(basic,new BasicDBObject("unique", true));
		}else{
			return;
		}	
	}
	
	public void add(String collName,BasicDBObject object){
		DBCollection coll=db.getCollection(collName);
		coll.insert(new DBObject[]{object});
	}
	
	public void addbatch(String collName,List list){
		DBCollection coll=db.getCollection(collName);
		// The driver's insert takes DBObject elements, so the raw list must hold only DBObjects.
		coll.insert(list);
	}
	
	/**更新操作**/
	public void update(String collName,DBObject updateCondition,DBObject updatedValue) {
		DBCollection coll=db.getCollection(collName);
		// $set changes only the given fields. Without it, the matched document would be replaced.
		// This update call affects only the first match.
		DBObject updateSetValue = new BasicDBObject("$set", updatedValue);
		coll.update(updateCondition,updateSetValue);
	}
	
	public DBObject findOne(String collName){
		DBCollection coll=db.getCollection(collName);
		// Returns the first document in natural order, or null for an empty collection.
		return coll.findOne();
	}
		
	public static String findUser(String collName,String uid){
		DBCollection coll=db.getCollection(collName);
		BasicDBObject object=new BasicDBObject();		
		object.put("uid", uid);
		DBCursor cur=coll.find(object);
		// No match gives "". A match without a pin field gives "null", because null is
		// concatenated.
		String nickname="";
		if(cur.hasNext()){
			DBObject obj=cur.next();
			nickname=obj.get("pin")+"";
		}
		return nickname; 
	}	
	
	public DBCursor findNext(String collName,int skip){
		DBCollection coll=db.getCollection(collName);
		// Unlike getPage, there is no sort here, so the skip counts documents in natural order.
		return coll.find().skip(skip).limit(1);
	}	
	
	public List<Map<String,Object>> query(String collName,BasicDBObject object){
		DBCollection coll=db.getCollection(collName);
		DBCursor cur=coll.find(object);
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		while (cur.hasNext()) {
			DBObject obj=cur.next();
			Map<String,Object> maps=obj.toMap();
			list.add(maps);
		}		
		return list;
	}	
	
	public List<DBObject> queryObject(String collName,BasicDBObject object){
		DBCollection coll=db.getCollection(collName);
		DBCursor cur=coll.find(object);
		
		List<DBObject> list=new ArrayList<DBObject>();
		while (cur.hasNext()) {
			DBObject obj=cur.next();
			list.add(obj);
		}		
		return list;
	}	
	
	public List<DBObject> queryLimitObject(String collName,BasicDBObject object,int limit){
		DBCollection coll=db.getCollection(collName);
		// Returns the first limit matches by _id. In MongoDB a limit of 0 means no limit.
		DBCursor cur=coll.find(object).sort(new BasicDBObject("_id", 1)).limit(limit);
		
		List<DBObject> list=new ArrayList<DBObject>();
		while (cur.hasNext()) {
			DBObject obj=cur.next();
			list.add(obj);
		}		
		return list;
	}	
	
	public List<DBObject> getPage(String collName,int skip,int count){
		DBCollection coll=db.getCollection(collName);
		// Documents are skipped in _id order, so skip=20 and count=10 returns the
		// 21st to 30th.
		List<DBObject> list=coll.find().sort(new BasicDBObject("_id", 1)).skip(skip).limit(count).toArray();
		return list;
	}	
	
	public List<DBObject> getPageParam(String collName,int skip,int count,BasicDBObject object){
		DBCollection coll=db.getCollection(collName);
		// Same window as getPage, but over the documents matching object.
		List<DBObject> list=coll.find(object).sort(new BasicDBObject("_id", 1)).skip(skip).limit(count).toArray();
		return list;
	}
		
	public long count(String collName){
		DBCollection coll=db.getCollection(collName);
		// count and getCount are separate server calls, so the printed and returned values can
		// differ if the collection changes in between.
		System.out.println(coll.count());
		return coll.getCount();
	}
	
	public long count(String collName,BasicDBObject object){
		DBCollection coll=db.getCollection(collName);
		return coll.count(object);
	}
	
	public static int collectionSize(){
		// Counts collections in the most recently connected database.
		return db.getCollectionNames().size();
	}
	
	public WriteResult removeObject(String collName,BasicDBObject object){
		DBCollection coll=db.getCollection(collName);
		// Removes every matching document, and an empty object matches all of them.
		return coll.remove(object);
	}
	
	public List<DBObject> getTableInfo(String collName,int skip,int count){
		DBCollection coll=db.getCollection(collName);
		List<DBObject> list=coll.find().sort(new BasicDBObject("_id", 1)).skip(skip).limit(count).toArray();
		// The page is also written to stdout before it is returned.
		System.out.println("mongo:"+list);
		return list;
	}

	public List<DBObject> queryTable_error(String collName,int limit){
		DBCollection coll=db.getCollection(collName);
		// Reads up to limit documents in _id order and removes each one right after reading it, so
		// every returned document is already gone. A limit of 0 drains the whole collection.
		DBCursor cur=coll.find().sort(new BasicDBObject("_id", 1)).limit(limit);
		List<DBObject> list=new ArrayList<DBObject>();
		while (cur.hasNext()) {
			DBObject obj=cur.next();
			list.add(obj);
			coll.remove(obj);
		}
		return list;
	}
	
	
}
