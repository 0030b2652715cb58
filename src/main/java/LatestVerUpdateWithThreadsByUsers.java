/*
 * Reads a properties file given as the first argument, connects to MongoDB and picks DEVICE
 * documents, either all of them or those whose userName appears in the Excel sheet. Devices that
 * already have a record in DEVICE_LATEST_VERSION_UPDATED are skipped, and the rest are queued in
 * the shared static devList. Workers on a fixed thread pool take devices from that list through a
 * synchronized method. Every second, a Timer task waits for one finished job and submits the next
 * device. For each device, folders and then files are read in pages of limit documents, and a
 * per-device scratch collection keeps any file from being counted twice.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Device;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bson.Document;

/**
 * <p>
 * Computes, per device, the total size of the latest version of every backed
 * up file and stores it in LATEST_DEVICE_BACKUP_INFO. Devices can be limited to
 * the user names listed in the first column of an Excel sheet.
 * </p>
 */
public class LatestVerUpdateWithThreadsByUsers {
	/**
	 * The task and timer are created once by checkThreadStatusAndStartUpdate; the null checks keep
	 * a second call from scheduling another task.
	 */
	private static TimerTask backupTimerTask;
	private static Timer timer;
	/**
	 * Fixed pool sized by the "thread" property. The timer task shuts it down once devList is
	 * empty, so queued jobs still finish before the program ends.
	 */
	private static ExecutorService executor;
	private static int count;
	int deviceuuidCount;
	private static int threads;
	/**
	 * Page size for both the folder and the file queries. Page n reads skip(n*limit).limit(limit),
	 * so with limit 100 page 1 covers documents 100 to 199. It is set in main before any job is
	 * submitted.
	 */
	private static int limit;

	/**
	 * Work queue shared by the main thread, the pool and the timer. Devices are taken out only
	 * through getDeviceFromList.
	 */
	private static List<Device> devList = new ArrayList<Device>();

	/**
	 * args[0] must name a properties file containing mongoIP, mongoPort, thread, limit and
	 * filePath. Each value is read with toString, so every key has to be present.
	 */
	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
     
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String thread = config.getProperty("thread").toString();
		String limitValue = config.getProperty("limit").toString();
		final int threadCount = Integer.parseInt(thread);
		String filePath = config.getProperty("filePath").toString();
		// Only mongoIP is checked here. The run stops with an exception after printing the
		// message.
		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println(
					"mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
		MongoClient client = new MongoClient(uri);

		// The database is the path part of the URI built above, so this database and the one named
		// in the URI always match.
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("connectivity success  ");
		MongoCollection deviceColl = db.getCollection("DEVICE");
		MongoCollection latestDeviceBkpInfoColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");

		MongoCollection deviceProcessedForUpdate = db.getCollection("DEVICE_LATEST_VERSION_UPDATED");
		MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");

		FindIterable<Document> devices = null;
		List<String> userNameList = new ArrayList<>();
		// Any failure while opening or reading the workbook is printed, and the names read so far
		// are kept. If none were read, the run falls back to all devices.
		try {
			if (!StringUtils.isEmpty(filePath)) {
				FileInputStream file = new FileInputStream(new File(filePath));
				Workbook workbook = WorkbookFactory.create(file);
				Sheet sheet = workbook.getSheetAt(0);
				Iterator<Row> rowIterator = sheet.iterator();
				while (rowIterator.hasNext()) {

					try {
						Row row = rowIterator.next();

						// Rows whose first cell is missing or blank are skipped, so empty lines in
						// the sheet are harmless.
						if (row.getCell(0) == null || StringUtils.isEmpty(row.getCell(0).toString())) {
							continue;
						}

						if (row.getCell(0).getCellType() == Cell.CELL_TYPE_NUMERIC) {
							// Numeric cells are written in plain digits with a trailing ".0", e.g. user
							// 1001 reads as "1001.0" and is stored as "1001" to match userName.
							userNameList.add(BigDecimal.valueOf(row.getCell(0).getNumericCellValue()).toPlainString().replace(".0", ""));
							System.out.println(BigDecimal.valueOf(row.getCell(0).getNumericCellValue()).toPlainString().replace(".0", "") + ".....");
						} else {
							userNameList.add(row.getCell(0).toString());
							System.out.println(row.getCell(0).toString() + ".....");
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				file.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (CollectionUtils.isEmpty(userNameList)) {

			System.out.println("Excel sheet dosn't have any userName so start for all users...");
			devices = deviceColl.find();

		} else {
			System.out.println("Excel sheet users count : " + userNameList.size());

			// A single $in condition wrapped in $and. For example, names 1001 and alice give
			// {"$and":[{"userName":{"$in":["1001","alice"]}}]}.
			BasicDBObject andQuery = new BasicDBObject();
			List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();

			BasicDBObject inQuery = new BasicDBObject();

			inQuery.put("$in", userNameList);

			whereQuery.add(new BasicDBObject("userName", inQuery));

			andQuery.put("$and", whereQuery);
			System.out.println(andQuery.toString());

			devices = deviceColl.find(andQuery);

		}

		limit = Integer.parseInt(limitValue);
		System.out.println("Converting device Db object to list of  device ...");
		devList = new ArrayList<>();
		// Iterating runs the query. A device that already has a marker in
		// DEVICE_LATEST_VERSION_UPDATED is left out, so a rerun resumes where the last run
		// stopped.
		for (Document dev : devices) {
			System.out.println("Dev.....");
			Device device = new Device();
			device.setDeviceUUID(dev.getString("deviceUUID"));
			device.setDestCollection(dev.getString("destCollection"));
			device.setDecoupled((Boolean) dev.get("decoupled"));

			BasicDBObject andQuery1 = new BasicDBObject();
			List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
			whereQuery1.add(new BasicDBObject("deviceUUID", device.getDeviceUUID()));
			andQuery1.put("$and", whereQuery1);
			Document latestDeviceBkpInfo = (Document) deviceProcessedForUpdate.find(andQuery1).first();
			if (latestDeviceBkpInfo == null) {
				devList.add(device);
			} else {
				System.out.println("Already update for deviceUUID :" + dev.getString("deviceUUID"));
			}

		}
		// With nothing to process, the program exits before any pool or timer thread is started.
		if (CollectionUtils.isEmpty(devList)) {
			System.out.println(".........No device found so return.......");
			System.exit(0);
		}
		System.out.println("total device size is...." + devList.size());
		executor = Executors.newFixedThreadPool(threadCount);
		// Wrapping the executor lets the timer task take finished jobs in completion order.
		final CompletionService<String> pool = new ExecutorCompletionService<>(executor);

		// The timer starts before any job exists. Its first run comes after one second and blocks
		// in take until a job finishes.
		checkThreadStatusAndStartUpdate(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl, pool,
				deviceProcessedForUpdate);

		// Seeds one job per thread. If there are fewer devices than threads, getDeviceFromList
		// returns null for the extra calls and nothing is submitted.
		for (int i = 0; i < threadCount; i++) {

			System.out.println("Creating thread for first time>>>>>>>>> i value::");

			callUpdateDBEntries(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl, pool, deviceProcessedForUpdate);

		}
		// The main thread also processes one device itself, synchronously, while the pool jobs
		// run.
		Device device = getDeviceFromList();
		if (device != null) {

			updateLatestSize(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl, device, deviceProcessedForUpdate);
		}
	}

	/**
	 * Synchronized on the class, so two callers never receive the same device. It takes the front
	 * entry and returns null once the list is empty.
	 */
	private synchronized static Device getDeviceFromList() {
		Device dev = null;
		try {

			if (!CollectionUtils.isEmpty(devList)) {
				if (devList.get(0) != null) {
					dev = devList.get(0);

					System.out.println(".............." + dev.getDeviceUUID());
					devList.remove(dev);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dev;
	}

	/**
	 * Schedules one repeating task with a one-second delay and period. Each run blocks in
	 * pool.take until some job completes, then submits the next device. This keeps the pool
	 * refilled one job per completion until devList runs out.
	 */
	private static void checkThreadStatusAndStartUpdate(MongoDatabase db, MongoCollection latestDeviceBkpInfoColl,
			MongoCollection deviceBkpOverviewColl, CompletionService<String> pool,
			MongoCollection deviceProcessedForUpdate) {
		if (timer == null) {
			timer = new Timer();
		}

		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {

					Future<String> future;
					try {
						// take blocks, and Timer runs its tasks on a single thread, so later runs
						// wait until this one returns.
						future = pool.take();
						if (future.isDone()) {
							System.out.println(Thread.currentThread().getName() + " future is done........");
							callUpdateDBEntries(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl, pool,
									deviceProcessedForUpdate);
							// No device is left to hand out: queued jobs still finish, then the
							// pool and timer threads end and the program exits.
							if (CollectionUtils.isEmpty(devList)) {
								timer.cancel();
								executor.shutdown();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};
			timer.schedule(backupTimerTask, 1000, 1000);
		}
	}

	/**
	 * Submits one device as a Runnable with the result "". Exceptions are printed inside the job,
	 * so the future still completes normally and the timer task keeps refilling the pool.
	 */
	private static void callUpdateDBEntries(MongoDatabase db, MongoCollection latestDeviceBkpInfoColl,
			MongoCollection deviceBkpOverviewColl, CompletionService<String> pool,
			MongoCollection deviceProcessedForUpdate) {

		Device device = getDeviceFromList();
		if (device != null) {
			Runnable updateJob = () -> {
				try {
					updateLatestSize(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl, device,
							deviceProcessedForUpdate);
				} catch (Exception e) {
					e.printStackTrace();
				}

			};

			pool.submit(updateJob, "");

		}
	}

	/**
	 * Groups images by devicePath, then by fileName, and keeps the newest of each group by
	 * lastServerModifiedTime. For example, /docs a.txt at times 5 and 9 leaves only the image at
	 * time 9. Empty input gives an empty list. The caller drops entries with an empty path or name
	 * before calling, because groupingBy rejects null keys.
	 */
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();

		Map<String, Map<String, List<BackUpImage>>> map = //
				backUpImages.stream().collect(Collectors.groupingBy(BackUpImage::getDevicePath,
						Collectors.groupingBy(BackUpImage::getFileName)));

		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {

			entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}

		return filteredBackUpImages;

	}

	/**
	 * Sums the sizes of the latest file versions in every present folder of the device. It then
	 * replaces the device's LATEST_DEVICE_BACKUP_INFO record and writes the processed marker last.
	 */
	private static void updateLatestSize(MongoDatabase db, MongoCollection latestDeviceBkpInfoColl,
			MongoCollection deviceBkpOverviewColl, Device device, MongoCollection deviceProcessedForUpdate) {

		if (device == null) {
			System.out.println(Thread.currentThread().getName() + ".......Device is empty so return");
			return;
		}
		System.out.println(Thread.currentThread().getName() + "Satrted for device :" + device.getDeviceUUID()
				+ " on " + System.currentTimeMillis());
		// The device's backup entries live in the collection named by its destCollection.
		MongoCollection bkpColl = db.getCollection(device.getDestCollection());
		String tempDeviceRestoredCheckCollName = "DEVICE_" + device.getDeviceUUID();
		// Scratch collection named from the device, for example uuid ab-1 gives DEVICE_AB-1. It
		// records each path and name already counted.
		MongoCollection deviceRestoredCheckColl = db.getCollection(tempDeviceRestoredCheckCollName.toUpperCase());

		String deviceUUID = device.getDeviceUUID();

		Document deviceBkpOverview = (Document) deviceBkpOverviewColl
				.find(new BasicDBObject("deviceUUID", deviceUUID)).first();

		/*
		 * code to retrieve all the folders for this device starts
		 */
		if (deviceRestoredCheckColl.count() > 0) {
			System.out
					.println("....files are presnet so drop collection......" + tempDeviceRestoredCheckCollName.toUpperCase());
			deviceRestoredCheckColl.drop();
		}
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery.add(new BasicDBObject("folder", Boolean.TRUE));
		whereQuery.add(new BasicDBObject("present", Boolean.TRUE));
		andQuery.put("$and", whereQuery);
		// pagination per folder.
		List<Document> allFoldersList = new ArrayList<Document>();
		int skip = 0;
		
		System.out.println(Thread.currentThread().getName() + " getting folders................");
		long latestFileSizes = 0;
		do {
			MongoCursor<Document> folders = bkpColl.find(andQuery).skip(skip * limit).limit(limit).iterator();
			try {
				while (folders.hasNext()) {

					Document document = folders.next();
					allFoldersList.add(document);

				}

			} finally {
				folders.close();
			}
			// An empty page ends the loop. The running total is passed into calculateSizeForPaths
			// and returned from it, so the sum builds up across pages.
			if (!CollectionUtils.isEmpty(allFoldersList)) {

				latestFileSizes = calculateSizeForPaths(bkpColl, deviceUUID, allFoldersList, latestFileSizes,
						deviceRestoredCheckColl);

				allFoldersList = new ArrayList<Document>();
				skip++;
			} else {
				break;
			}

		} while (true);
		

		/*
		 * Insert Latest version Info to the Collection. If Entry not present in DB for
		 * this DeviceUUID
		 */

		BasicDBObject andQuery1 = new BasicDBObject();
		List<BasicDBObject> whereQuery1 = new ArrayList<>();
		whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery1.add(new BasicDBObject("isDecoupled", Boolean.FALSE));
		andQuery1.put("$and", whereQuery1);
		// Removes every existing record for the device, so the find below normally returns null
		// and a fresh document is inserted. The update branch is reached only if this delete fails
		// or the uuid is empty.
		try {

			if (!StringUtils.isEmpty(deviceUUID)) {
				latestDeviceBkpInfoColl.deleteMany(new BasicDBObject("deviceUUID", deviceUUID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Document latestDeviceBkpInfo = (Document) latestDeviceBkpInfoColl.find(andQuery1).first();
		if (latestDeviceBkpInfo == null) {
			Document latestBkpOverviewInfo = new Document();
			latestBkpOverviewInfo.put("deviceUUID", deviceUUID);
			latestBkpOverviewInfo.put("latestVersionsSize", latestFileSizes);

			BasicDBObject bkpOverviewAnd = new BasicDBObject();
			List<BasicDBObject> bkpOverviewQuery = new ArrayList<BasicDBObject>();
			bkpOverviewQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			bkpOverviewQuery.add(new BasicDBObject("createdTimeStamp", System.currentTimeMillis()));
			bkpOverviewQuery.add(new BasicDBObject("isDecoupled", Boolean.FALSE));
			bkpOverviewAnd.put("$and", bkpOverviewQuery);

			if (deviceBkpOverview != null) {
				// storageUtilized is copied from DEVICE_BACKUP_OVERVIEW only when an overview for
				// the device exists.
				latestBkpOverviewInfo.put("storageUtilized", deviceBkpOverview.get("storageUtilized"));
			}
			latestBkpOverviewInfo.put("isDecoupled", device.isDecoupled());
			latestDeviceBkpInfoColl.insertOne(latestBkpOverviewInfo);
		} else {

			BasicDBObject updateFields = new BasicDBObject();
			BasicDBObject updateQuery = new BasicDBObject();
			updateFields.append("latestVersionsSize", latestFileSizes);
			if (deviceBkpOverview != null) {
				updateFields.put("storageUtilized", deviceBkpOverview.get("storageUtilized"));
			}
			updateFields.append("latestVersionsSize", latestFileSizes);
			updateQuery.append("$set", updateFields);
			latestDeviceBkpInfoColl.updateOne(andQuery1, updateQuery);

		}
		// The marker is written after the info record. A device that fails earlier gets no marker
		// and is picked up again on the next run.
		Document latestBkpOverviewInfo = new Document();
		latestBkpOverviewInfo.put("deviceUUID", deviceUUID);
		latestBkpOverviewInfo.put("latestVersionsSize", latestFileSizes);
		
		deviceProcessedForUpdate.insertOne(latestBkpOverviewInfo);
		// The scratch collection is needed only while this device is being summed.
		deviceRestoredCheckColl.drop();
		System.out.println(Thread.currentThread().getName() + "Ended for device :" + device.getDeviceUUID() + " on "
				+ System.currentTimeMillis());

	}

	/**
	 * Adds to latestFileSizes the size of each file's newest version in the given folders and
	 * returns the new total. A folder's full path is devicePath/fileName, or fileName alone when
	 * devicePath is empty; for example, /home/u and docs give /home/u/docs. Files directly in that
	 * path are read newest first in pages of limit documents.
	 */
	private static long calculateSizeForPaths(MongoCollection bkpColl, String deviceUUID,
			List<Document> allFoldersList, long latestFileSizes, MongoCollection deviceRestoredCheckColl) {
		for (Document folder : allFoldersList) {
			String folderName = "";
			if (StringUtils.isEmpty(folder.getString("devicePath"))) {
				folderName = folder.getString("fileName");
			} else {
				folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");
			}

			BasicDBObject andQuery1 = new BasicDBObject();
			List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			whereQuery.add(new BasicDBObject("devicePath", folderName));
			whereQuery.add(new BasicDBObject("folder", Boolean.FALSE));
			whereQuery.add(new BasicDBObject("present", Boolean.TRUE));
			andQuery1.put("$and", whereQuery);
			int skip1 = 0;
			while (true) {
				ArrayList<Document> allFilesList = new ArrayList<Document>();
				MongoCursor<Document> files = bkpColl.find(andQuery1)
						.sort(new BasicDBObject("lastServerModifiedTime", -1)).skip(skip1 * limit).limit(limit)
						.iterator();
				try {
					while (files.hasNext()) {

						Document document = files.next();
						allFilesList.add(document);

					}

				} finally {
					files.close();
				}
				if (!CollectionUtils.isEmpty(allFilesList)) {
					skip1++;
					List<BackUpImage> allBkpImageList = new ArrayList<BackUpImage>();
					for (Document document : allFilesList) {
						BackUpImage backUpImage = new BackUpImage();
						backUpImage.setDevicePath(document.getString("devicePath"));
						backUpImage.setFileName(document.getString("fileName"));
						backUpImage.setLastServerModifiedTime(document.getLong("lastServerModifiedTime"));
						// Images with an empty path or name are left out before grouping, because
						// grouping keys must not be null.
						if (StringUtils.isEmpty(backUpImage.getDevicePath())
								|| StringUtils.isEmpty(backUpImage.getFileName())) {
							continue;
						}
						backUpImage.setSize(document.getLong("size"));
						allBkpImageList.add(backUpImage);
					}

					// keep only the latest version of each file
					List<BackUpImage> list = getFilteredBackupImageList(allBkpImageList);

					for (BackUpImage image : list) {
						BasicDBObject checkQuery = new BasicDBObject();
						List<BasicDBObject> checkwhereQuery = new ArrayList<BasicDBObject>();
						checkwhereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
						checkwhereQuery.add(new BasicDBObject("devicePath", image.getDevicePath()));
						checkwhereQuery.add(new BasicDBObject("fileName", image.getFileName()));
						checkQuery.put("$and", checkwhereQuery);
						// Files are sorted newest first, so the first page that holds a file
						// carries its latest version. The scratch record then keeps older versions
						// on later pages from being added. For example, a.txt at time 9 with size
						// 50 on page 0 and at time 5 with size 40 on page 1 adds only 50.
						Document alreadyProcessedFile = (Document) deviceRestoredCheckColl.find(checkQuery).first();
						if (alreadyProcessedFile == null) {
							latestFileSizes += image.getSize();

							Document addedFile = new Document();
							addedFile.put("deviceUUID", deviceUUID);
							addedFile.put("devicePath", image.getDevicePath());
							addedFile.put("fileName", image.getFileName());

							deviceRestoredCheckColl.insertOne(addedFile);
						}

					}

				} else {
					break;
				}

			}

		}
		// The returned total includes the amount passed in, so callers must feed the result back
		// in for the next page.
		return latestFileSizes;

	}

	

}
