/*
 * Scans every device backup overview record, works out how many whole days ago each device was
 * last heard from, and blocks each device at or past a day threshold given on the command line.
 * Blocking sets a flag on the overview record and on the matching DEVICE record (both matched by
 * deviceUUID), deletes the first authorization token tied to the owning user and that device, and
 * writes an audit entry. Each record is handled inside its own try block, so an error on one
 * device is printed and the scan moves on.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class BlockDeviceBasedOnLastHeard {

	public static void main(String[] args) {
		if (args.length < 2) {
			throw new ArrayIndexOutOfBoundsException("Enter MongoIp:port and noOfDays");
		}
		String mongoIP = args[0];
		String daysInString = args[1];
		// A non-numeric value makes parseInt throw before any connection is opened, and a zero or
		// negative value exits with status 0.
		int days = Integer.parseInt(daysInString);
		if (days <= 0) {
			System.out.println("wrong days value :" + days);
			System.exit(0);
		}
		System.out.println("mongo IP:" + mongoIP);
		MongoClientURI uri = new MongoClientURI(
				new StringBuilder("mongodb://<username>:<password>@").append(mongoIP).append("/backupdb001").toString());
		MongoClient client = new MongoClient(uri);
		// The database name is read back from the path of the URI just built.
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("connectivity success  ");

		MongoCollection deviceColl = db.getCollection("DEVICE");
		MongoCollection userColl = db.getCollection("USER");

		MongoCollection auditHistoryColl = db.getCollection("AUDIT_HISTORY");
		MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		MongoCollection tokenColl = db.getCollection("AUTHORIZATION_TOKENS");
		FindIterable<Document> find = deviceBkpOverviewColl.find();
		for (Document devBkpOverview : find) {
			try {
				if ((null != devBkpOverview) && !StringUtils.isEmpty(devBkpOverview.getString("deviceUUID"))) {
					long lastHeard = 0;
					// lastHeardTime wins when present and nonzero, otherwise
					// lastSuccessfulBackupEndTime is used. The Long casts throw ClassCastException
					// if a field is stored as another numeric type, which the catch below reports.
					if ((devBkpOverview.get("lastHeardTime") != null) && ((Long) devBkpOverview.get("lastHeardTime") != 0)) {
						lastHeard = (Long) devBkpOverview.get("lastHeardTime");
					} else if ((devBkpOverview.get("lastSuccessfulBackupEndTime") != null)
							&& ((Long) devBkpOverview.get("lastSuccessfulBackupEndTime") != 0)) {
						lastHeard = (Long) devBkpOverview.get("lastSuccessfulBackupEndTime");
					}
					if (lastHeard == 0) {
						System.out.println(devBkpOverview.getString("deviceName")
								+ " last heard and lastSuccessfulBackupEndTime is 0 so skip");
						continue;
					}
					DateTime dt1 = new DateTime(lastHeard);
					DateTime dt2 = new DateTime();
					// daysBetween counts whole elapsed days, so a device last heard 47 hours ago
					// gives 1.
					int daysGap = Days.daysBetween(dt1, dt2).getDays();
					System.out.println(devBkpOverview.getString("deviceName") + " last head is " + daysGap + " days back");
					// With a threshold of 30, a gap of 30 blocks the device and a gap of 29 does
					// not.
					if (daysGap != 0 && daysGap >= days) {
						// Devices already marked blocked are skipped, so a rerun adds no second
						// audit entry. A missing flag counts as not blocked.
						if (!devBkpOverview.getBoolean("isDeviceBolcked", false)) {
							BasicDBObject updateQuery = new BasicDBObject();
							BasicDBObject deviceBkpOverviewupdateFields = new BasicDBObject();
							deviceBkpOverviewupdateFields.append("isDeviceBolcked", true);
							updateQuery.append("$set", deviceBkpOverviewupdateFields);

							BasicDBObject andQuery1 = new BasicDBObject();
							List<BasicDBObject> whereQuery1 = new ArrayList<>();
							whereQuery1.add(new BasicDBObject("deviceUUID", devBkpOverview.getString("deviceUUID")));
							// The same single-condition filter is reused for DEVICE below.
							// updateOne changes only the first matching document in each
							// collection.
							andQuery1.put("$and", whereQuery1);
							deviceBkpOverviewColl.updateOne(andQuery1, updateQuery);

							// now update the device
							BasicDBObject deviceUpdateFields = new BasicDBObject();
							deviceUpdateFields.append("blocked", true);
							BasicDBObject deviceUpdateQuery = new BasicDBObject();
							deviceUpdateQuery.append("$set", deviceUpdateFields);
							deviceColl.updateOne(andQuery1, deviceUpdateQuery);
							// With no userName no user is looked up, so no token is deleted, but
							// the audit entry is still written.
							Document user = devBkpOverview.getString("userName") == null ? null : (Document) userColl
									.find(new BasicDBObject("userNameLowerCase", devBkpOverview.getString("userName").toLowerCase())).first();
							if (user != null) {
								BasicDBObject userDbRefQuery = new BasicDBObject();
								List<BasicDBObject> userDbRefWhereQuery = new ArrayList<>();
								// Tokens point to their owner through a DBRef to USER by _id, and
								// to the device through uniqueId holding the device UUID.
								userDbRefWhereQuery.add(new BasicDBObject("user", new DBRef("USER", user.getObjectId("_id"))));
								userDbRefWhereQuery.add(new BasicDBObject("uniqueId", devBkpOverview.getString("deviceUUID")));
								userDbRefQuery.put("$and", userDbRefWhereQuery);
								Document token = (Document) tokenColl.find(userDbRefQuery).first();
								if (token != null) {
									// Only the first matching token found above is removed, by its
									// _id.
									tokenColl.findOneAndDelete(new BasicDBObject("_id", token.getObjectId("_id")));
								}
							}
							// now create audit History
							Document auditHistory = new Document();
							// A missing userName appears as the text null in the action message.
							auditHistory.put("action", "Blocked device: " + devBkpOverview.getString("deviceName")
									+ " belonging to user : " + devBkpOverview.getString("userName") + ". Device was last heard from " + daysGap
									+ " days ago");
							auditHistory.put("actionByUserName", "AUTO");
							auditHistory.put("timestamp", System.currentTimeMillis());
							auditHistory.put("actionUsingObject", "");
							auditHistory.put("actionType", 14);// blocked
							auditHistoryColl.insertOne(auditHistory);
							System.out.println(devBkpOverview.getString("deviceName") + " Got blocked");
						} else {
							System.out.println("Device already blocked");
						}
					}
				}
			} catch (Exception e) {
				// Catching per record keeps one bad document from stopping the rest of the scan.
				e.printStackTrace();
			}
		}
	}
}
