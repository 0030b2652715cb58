/*
 * Stand-in for a MongoDB server, used by the tests and for trying the two programs here, where
 * no MongoDB can be installed. It starts mongo-java-server's in-memory backend on 127.0.0.1 and
 * answers the SCRAM-SHA-1 login (RFC 5802, with MongoDB's password digest) that the driver
 * holds for the credentials in a connection URI. A client that sends no credentials is let in.
 *
 * Usage: MongoStandIn <port> [user:password ...]
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoStandIn extends MemoryBackend {

	private static final int ITERATIONS = 10000;

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> passwords = new HashMap<>();
	// per connection: user, nonce, salt and the auth message so far; an empty array once proven
	private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

	public static MongoServer start(int port, String... users) {
		MongoStandIn backend = new MongoStandIn();
		for (String user : users) {
			int colon = user.indexOf(':');
			backend.passwords.put(user.substring(0, colon), user.substring(colon + 1));
		}
		MongoServer server = new MongoServer(backend);
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		try {
			// Unlike a MongoDB server, this ignores the requested mechanism and the database named
			// for the login. It always runs SCRAM-SHA-1 and finds the user by name alone.
			if (command.equals("saslStart")) {
				// client-first-message "n,,n=<user>,r=<client nonce>"; the user escapes ',' and '='
				String clientFirstBare = payload(query).substring(3);
				String user = attribute(clientFirstBare, "n").replace("=2C", ",").replace("=3D", "=");
				byte[] salt = new byte[16];
				random.nextBytes(salt);
				String nonce = attribute(clientFirstBare, "r") + new BigInteger(128, random).toString(36);
				String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i="
						+ ITERATIONS;
				conversations.put(channel, new String[] { user, nonce, Base64.getEncoder().encodeToString(salt),
						clientFirstBare + "," + serverFirst });
				return reply(serverFirst, false);
			}
			if (command.equals("saslContinue")) {
				// The client's conversationId is not read. The conversation is found by
				// connection, and every reply carries id 1.
				String[] conversation = conversations.remove(channel);
				if (conversation != null && conversation.length == 0) {
					return reply("", true);
				}
				String clientFinal = payload(query);
				String password = conversation == null ? null : passwords.get(conversation[0]);
				if (password == null || !attribute(clientFinal, "r").equals(conversation[1])) {
					return authenticationFailed();
				}
				String authMessage = conversation[3] + "," + clientFinal.substring(0, clientFinal.indexOf(",p="));
				String digest = hex(MessageDigest.getInstance("MD5")
						.digest((conversation[0] + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
				byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
						.generateSecret(new PBEKeySpec(digest.toCharArray(), Base64.getDecoder().decode(conversation[2]),
								ITERATIONS, 160))
						.getEncoded();
				byte[] clientKey = hmac(saltedPassword, "Client Key");
				byte[] clientSignature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
				byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, "p"));
				for (int i = 0; i < proof.length && i < clientKey.length; i++) {
					proof[i] ^= clientSignature[i];
				}
				if (!MessageDigest.isEqual(proof, clientKey)) {
					return authenticationFailed();
				}
				conversations.put(channel, new String[0]);
				byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
				return reply("v=" + Base64.getEncoder().encodeToString(serverSignature), false);
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	private static String attribute(String message, String name) {
		for (String part : message.split(",")) {
			if (part.startsWith(name + "=")) {
				return part.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static byte[] hmac(byte[] key, String message) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static Document reply(String payload, boolean done) {
		Document reply = new Document("conversationId", 1);
		reply.put("done", done);
		reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
		reply.put("ok", 1.0);
		return reply;
	}

	private static Document authenticationFailed() {
		Document reply = new Document("ok", 0.0);
		reply.put("code", 18);
		reply.put("codeName", "AuthenticationFailed");
		reply.put("errmsg", "Authentication failed.");
		return reply;
	}
}
