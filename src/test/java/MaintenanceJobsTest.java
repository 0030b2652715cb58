/*
 * Runs the two maintenance programs end to end. Each test seeds collections through one shared
 * client, starts a program in a child JVM on the test class path, waits up to a minute for exit
 * code 0, and then reads the collections back. The in-memory server is started once for the whole
 * class. The blocking test writes to backupdb001, while both latest-version tests rebuild
 * parablu001 through seedDevices before their run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both programs as a user starts them, each in its own JVM, against the MongoDB stand-in.
 */
public class MaintenanceJobsTest {
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	private static MongoServer server;
	private static int port;
	private static MongoClient client;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws IOException {
		// The OS picks a free port, and the socket is closed again so the server can bind that
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Registers two user:password pairs, but the client below sends no credentials and is let
		// in without a login.
		server = MongoStandIn.start(port, "<username>:<password>", "USERNAME:PASSWORD");
		client = new MongoClient("127.0.0.1", port);
	}

	@AfterClass
	public static void stopStandIn() {
		client.close();
		server.shutdownNow();
	}

	@Test
	public void blocksDevicesLastHeardAtLeastNoOfDaysAgo() throws Exception {
		MongoDatabase db = client.getDatabase("backupdb001");
		// now is read before the job runs, so the job sees every age slightly larger. The one-hour
		// margins keep heard above five days and recent below it either way.
		long now = System.currentTimeMillis();
		ObjectId alice = new ObjectId();
		db.getCollection("USER").insertOne(new Document("_id", alice).append("userNameLowerCase", "alice"));
		// heard was last heard five days and an hour ago with no backup time, so it is blocked at
		// five days. Its audit line says 5 days, the whole days of that age.
		overview(db, "heard", now - 5 * DAY - HOUR, null, null);
		// backedUp has lastHeardTime 0, and the test expects the job to fall back to the backup
		// end six days ago and block the device.
		overview(db, "backedUp", 0L, now - 6 * DAY, false);
		// silent has neither time and must stay unblocked.
		overview(db, "silent", null, null, false);
		// recent is an hour short of five days, and its backup end 30 days ago must not count,
		// since lastHeardTime is set.
		overview(db, "recent", now - 5 * DAY + HOUR, now - 30 * DAY, false);
		// blocked is already flagged, so it must get neither a DEVICE update nor an audit entry.
		overview(db, "blocked", now - 9 * DAY, null, true);
		// One token belongs to a device that gets blocked and one to a device that is kept, so the
		// check below shows that only the tokens of newly blocked devices are removed.
		for (String device : Arrays.asList("heard", "recent")) {
			db.getCollection("AUTHORIZATION_TOKENS")
					.insertOne(new Document("user", new DBRef("USER", alice)).append("uniqueId", device));
		}

		File output = folder.newFile();
		// A day count of 0 is rejected: the job still exits 0, only prints the message and changes
		// nothing.
		assertEquals(0, run(start(output, BlockDeviceBasedOnLastHeard.class, "127.0.0.1:" + port, "0")));
		assertTrue(new String(Files.readAllBytes(output.toPath())).contains("wrong days value :0"));
		assertEquals(Arrays.asList("blocked"), values(db.getCollection("DEVICE_BACKUP_OVERVIEW"),
				new Document("isDeviceBolcked", true), "deviceUUID"));

		// The same output file is reused, and each start truncates it.
		assertEquals(0, run(start(output, BlockDeviceBasedOnLastHeard.class, "127.0.0.1:" + port, "5")));
		assertEquals(Arrays.asList("backedUp", "blocked", "heard"), values(db.getCollection("DEVICE_BACKUP_OVERVIEW"),
				new Document("isDeviceBolcked", true), "deviceUUID"));
		assertEquals(Arrays.asList("backedUp", "heard"),
				values(db.getCollection("DEVICE"), new Document("blocked", true), "deviceUUID"));
		assertEquals(Arrays.asList("recent"),
				values(db.getCollection("AUTHORIZATION_TOKENS"), new Document(), "uniqueId"));
		// actionType 14 selects the block entries, one for each newly blocked device, sorted by
		// their text.
		assertEquals(Arrays.asList("Blocked device: backedUp belonging to user : Alice. Device was last heard from 6 days ago",
				"Blocked device: heard belonging to user : Alice. Device was last heard from 5 days ago"),
				values(db.getCollection("AUDIT_HISTORY"), new Document("actionType", 14), "action"));
	}

	@Test
	public void storesLatestVersionSizeOfEachDeviceNotYetUpdated() throws Exception {
		MongoDatabase db = seedDevices();
		// An empty filePath means no workbook, so every device is a candidate. 5 counts dev5's
		// existing marker plus the four new ones.
		runLatestVersionUpdate("", db, 5);
		MongoCollection<Document> info = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
		for (int i = 1; i <= 4; i++) {
			Document device = info.find(new Document("deviceUUID", "dev" + i)).first();
			// For dev3, the latest a.txt (time 500) is 90, b.txt is 15, d.txt is 21 and e.jpg is
			// 9, giving 135 = 45 * 3. c.txt (3000) is excluded as not present, and folders have
			// size 0.
			assertEquals(45L * i, device.get("latestVersionsSize"));
			// storageUtilized comes from DEVICE_BACKUP_OVERVIEW and isDecoupled from DEVICE, where
			// only dev2 is decoupled.
			assertEquals(1000L * i, device.get("storageUtilized"));
			assertEquals(i == 2, device.get("isDecoupled"));
		}
		// dev5 is already in DEVICE_LATEST_VERSION_UPDATED, so it must be skipped.
		assertEquals(0, info.countDocuments(new Document("deviceUUID", "dev5")));
	}

	@Test
	public void limitsRunToTheUsersOfTheWorkbook() throws Exception {
		MongoDatabase db = seedDevices();
		File workbookFile = folder.newFile("users.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(workbookFile)) {
			XSSFSheet sheet = workbook.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("alice");
			// A numeric cell, which the job must read as user name 12345678 (the owner of dev2)
			// rather than as a double.
			sheet.createRow(1).createCell(0).setCellValue(12345678);
			workbook.write(out);
		}
		// 3 is dev5's marker plus dev1 and dev2, so bob's dev3 and dev4 must be left out.
		runLatestVersionUpdate(workbookFile.getPath(), db, 3);
		assertEquals(Arrays.asList("dev1", "dev2"),
				values(db.getCollection("LATEST_DEVICE_BACKUP_INFO"), new Document(), "deviceUUID"));
	}

	/**
	 * Nulls are stored as null fields. The DEVICE entry starts with blocked false, so a new block
	 * shows up there.
	 */
	private static void overview(MongoDatabase db, String device, Long lastHeardTime, Long lastSuccessfulBackupEndTime,
			Boolean blocked) {
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("deviceUUID", device)
				.append("deviceName", device).append("userName", "Alice").append("lastHeardTime", lastHeardTime)
				.append("lastSuccessfulBackupEndTime", lastSuccessfulBackupEndTime).append("isDeviceBolcked", blocked));
		db.getCollection("DEVICE").insertOne(new Document("deviceUUID", device).append("blocked", false));
	}

	/**
	 * Devices dev1 to dev5 of users alice, 12345678 and bob, dev5 already updated. In each, a.txt has
	 * three versions, b.txt one and c.txt is no longer present; with limit 2 the versions of a.txt
	 * fall on two pages, as do the three folders. The latest versions sum to 45 times the number.
	 */
	private static MongoDatabase seedDevices() {
		MongoDatabase db = client.getDatabase("parablu001");
		// Both latest-version tests use parablu001, so dropping it gives each test the same
		// starting data.
		db.drop();
		MongoCollection<Document> images = db.getCollection("BACKUP_IMAGES");
		for (int i = 1; i <= 5; i++) {
			String device = "dev" + i;
			db.getCollection("DEVICE").insertOne(new Document("deviceUUID", device).append("destCollection", "BACKUP_IMAGES")
					.append("decoupled", i == 2).append("userName", i == 1 ? "alice" : i == 2 ? "12345678" : "bob"));
			db.getCollection("DEVICE_BACKUP_OVERVIEW")
					.insertOne(new Document("deviceUUID", device).append("storageUtilized", 1000L * i));
			images.insertMany(Arrays.asList(image(device, "", "docs", true, 0, 0), image(device, "docs", "sub", true, 0, 0),
					image(device, "", "pics", true, 0, 0), image(device, "docs", "a.txt", true, 100, 10 * i),
					image(device, "docs", "a.txt", true, 300, 20 * i), image(device, "docs", "a.txt", true, 500, 30 * i),
					image(device, "docs", "b.txt", true, 400, 5 * i), image(device, "docs", "c.txt", false, 600, 1000 * i),
					image(device, "docs/sub", "d.txt", true, 100, 7 * i), image(device, "pics", "e.jpg", true, 100, 3 * i)));
		}
		// Marks dev5 as done before the job runs.
		db.getCollection("DEVICE_LATEST_VERSION_UPDATED").insertOne(new Document("deviceUUID", "dev5"));
		return db;
	}

	private static Document image(String device, String devicePath, String fileName, boolean present,
			long lastServerModifiedTime, long size) {
		// folder is derived from size, so exactly the zero-size images count as folders.
		return new Document("deviceUUID", device).append("devicePath", devicePath).append("fileName", fileName)
				.append("folder", size == 0).append("present", present)
				.append("lastServerModifiedTime", lastServerModifiedTime).append("size", size);
	}

	/**
	 * Runs the job, which must end by itself once its devices are done, and checks how many devices
	 * DEVICE_LATEST_VERSION_UPDATED then holds.
	 */
	private void runLatestVersionUpdate(String filePath, MongoDatabase db, int updated) throws Exception {
		File settings = folder.newFile();
		// limit=2 forces the paging described above, and thread=2 lets two devices run at once. An
		// empty filePath leaves the line as "filePath=".
		Files.write(settings.toPath(), ("mongoIP=127.0.0.1\nmongoPort=" + port + "\nthread=2\nlimit=2\nfilePath="
				+ filePath + "\n").getBytes());
		Process process = start(folder.newFile(), LatestVerUpdateWithThreadsByUsers.class, settings.getPath());
		try {
			// The job must exit by itself within the 60 seconds that run allows.
			assertEquals(0, run(process));
			assertEquals(updated, db.getCollection("DEVICE_LATEST_VERSION_UPDATED").countDocuments());
		} finally {
			// Ends a job that is still running after a failed assertion, so it does not outlive
			// the test.
			process.destroy();
		}
	}

	private static Process start(File output, Class<?> program, String... args) throws IOException {
		// Uses the test JVM's own java binary and class path, so the program classes and their
		// libraries resolve in the child.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), program.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into the output file so that messages printed to either stream can be
		// checked.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}

	private static int run(Process process) throws InterruptedException {
		// waitFor returns false on timeout, which fails the test here before exitValue, which
		// would throw for a live process.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private static List<Object> values(MongoCollection<Document> collection, Document filter, String field) {
		List<Object> values = new ArrayList<>();
		// Sorting by the field gives a fixed order, so the assertions compare against alphabetical
		// lists.
		for (Document document : collection.find(filter).sort(new Document(field, 1))) {
			values.add(document.get(field));
		}
		return values;
	}
}
