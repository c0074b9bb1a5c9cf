/*
 * Calls UpdateIntegrity directly, without MCP. One test gives verifyDescriptor a signature that
 * does not verify and expects an IntegrityException marked tampered. The other serves a fixed
 * archive from a local HttpServer and calls download with descriptions signed by a key made in the
 * test, so only the size and hash checks can fail.
 */
package com.mivatix.edt.rsv.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** The checks an update offer rests on: the release description's signature, the archive's size and hash. */
class UpdateIntegrityTest {

	/**
	 * Sixty-four hex characters, the length of a SHA-256 digest in hex, used as a hash the served
	 * archive does not have.
	 */
	private static final String SHA = "ab".repeat(32);

	@Test
	void aDescriptionWhoseSignatureDoesNotVerifyIsRefused() {
		// This call takes no key argument. Its signature must fail to verify, which is reported as
		// tampering with the message asserted below.
		UpdateIntegrity.IntegrityException e = assertThrows(UpdateIntegrity.IntegrityException.class, () ->
			UpdateIntegrity.verifyDescriptor("standard", "3.1.0", 1024L, SHA, Base64.getEncoder().encodeToString(new byte[384])));
		assertTrue(e.tampered);
		assertEquals("подпись описания выпуска не сходится", e.getMessage());
	}

	@Test
	void aDownloadWhoseSizeOrHashDiffersIsRefused() throws Exception {
		// In UTF-8 this text is 22 bytes: ten Cyrillic letters at 2 bytes each, plus two spaces.
		byte[] archive = "не тот архив".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back when building url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with status 200 and the exact length of the archive.
		server.createContext("/updates/repository.zip", ex -> {
			ex.sendResponseHeaders(200, archive.length);
			ex.getResponseBody().write(archive);
			ex.close();
		});
		server.start();
		// A key of the test's own signs the descriptions: only to reach the download's checks.
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/updates";
		Path dir = Files.createTempDirectory("update");
		try {
			String realSha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive));
			// The published size is 21 against 22 served bytes, with the correct hash, so only the
			// size check can trip.
			UpdateIntegrity.IntegrityException bigger = assertThrows(UpdateIntegrity.IntegrityException.class, () ->
				UpdateIntegrity.download(url, signed(key, archive.length - 1, realSha), dir, null, null));
			assertEquals("файл в источнике обновлений больше опубликованного", bigger.getMessage());
			// The correct size with the wrong hash is refused as tampered. The test then expects
			// neither the archive nor its .part file to be left in dir.
			UpdateIntegrity.IntegrityException other = assertThrows(UpdateIntegrity.IntegrityException.class, () ->
				UpdateIntegrity.download(url, signed(key, archive.length, SHA), dir, null, null));
			assertTrue(other.tampered);
			assertEquals("файл в источнике обновлений не совпал с опубликованным", other.getMessage());
			assertTrue(Files.notExists(dir.resolve("repository.zip")) && Files.notExists(dir.resolve("repository.zip.part")));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			server.stop(0);
		}
	}

	/**
	 * Signs the canonical description with the private key, then runs it through the overload that
	 * takes the public key. The result is a Descriptor that has passed the signature check.
	 */
	private static UpdateIntegrity.Descriptor signed(KeyPair key, long size, String sha) throws Exception {
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key.getPrivate());
		signer.update(UpdateIntegrity.canonical("standard", "3.1.0", size, sha).getBytes(StandardCharsets.UTF_8));
		return UpdateIntegrity.verifyDescriptor("standard", "3.1.0", size, sha,
			Base64.getEncoder().encodeToString(signer.sign()), key.getPublic());
	}
}
