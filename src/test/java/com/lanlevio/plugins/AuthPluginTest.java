/*
 * Checks that AuthPlugin's start and shutdown switch sensitive-word checking on and off for a
 * type-3 request whose content holds a freshly inserted word.
 */
package com.lanlevio.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanlevio.Fixture;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AuthPluginTest {

	@Test
	void startLoadsTheSensitiveWordsAndShutdownReleasesThem() {
		String sid = Fixture.account(1);
		String word = "敏感" + Fixture.newId();
		Fixture.DB.update("INSERT INTO sensitive_word (word) VALUES (?)", word);
		// Restarted after the inserts, so the cache holds the new account and its app.
		Fixture.start();
		Map<String, String> message = Fixture.signed(sid, "svrType", "3", "content", "hello " + word);
		AuthPlugin plugin = new AuthPlugin();

		plugin.startUpService();
		assertEquals("104181", Fixture.call(message).getErrorCode());
		// After shutdown the same message passes with 000000.
		plugin.shutdownService();
		assertEquals("000000", Fixture.call(message).getErrorCode());
	}

}
