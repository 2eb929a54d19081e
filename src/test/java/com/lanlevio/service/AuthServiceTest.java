/*
 * Runs AuthService end to end against the database, Redis and a local UbsServer, using requests
 * signed by Fixture, and checks the error code given for each rule. insertRowsAndStart inserts
 * every shared row before restarting the Spring context, because the cache takes only the rows
 * present at start. Accounts whose balance or rate state a test changes are used by that test
 * alone.
 */
package com.lanlevio.service;

import static com.lanlevio.Fixture.DB;
import static com.lanlevio.Fixture.account;
import static com.lanlevio.Fixture.call;
import static com.lanlevio.Fixture.signed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanlevio.Fixture;
import com.lanlevio.engine.model.ServiceResponse;
import com.lanlevio.redis.RedisOpClient;
import com.lanlevio.ubs.UbsServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthServiceTest {

	/**
	 * Inserted with INSERT IGNORE, so a row left by an earlier run does not fail the setup.
	 */
	private static final String PROTECTED = "13900000009";
	private static String sid;
	private static String closed;
	private static String inactive;
	private static String appNotInEffect;
	/**
	 * Four prepaid callback accounts, one for each balance case, so that one case's Redis or UBS
	 * figure cannot reach another.
	 */
	private static String[] prepaid;
	private static String postpaid;
	private static UbsServer ubs;

	@BeforeAll
	static void insertRowsAndStart() throws Exception {
		sid = account(1);
		closed = account(6);
		inactive = account(0);
		appNotInEffect = Fixture.newId();
		// The third value is 2 here, where Fixture.account uses 1, and the service answers this
		// app with 102103.
		DB.update("INSERT INTO app VALUES (?, ?, 2, 1)", appNotInEffect, sid);
		DB.update("INSERT IGNORE INTO black_mobile VALUES (?)", PROTECTED);
		DB.update("INSERT INTO white_list VALUES (?, '127.0.0.2;127.0.0.1')", sid);
		// voiceRateCount 1 with voiceRateTime 60: a second identical type-4 request soon after the
		// first is refused.
		DB.update("INSERT INTO rate_limit (app_id, voiceRateCount, voiceRateTime) VALUES (?, 1, 60)", sid);
		prepaid = new String[] { account(1), account(1), account(1), account(1) };
		for (String each : prepaid) {
			DB.update("INSERT INTO charge_model VALUES (?, 'callback', 0)", each);
		}
		postpaid = account(1);
		DB.update("INSERT INTO charge_model VALUES (?, 'callback', 1)", postpaid);
		// Started only after all the inserts, so the cache holds these accounts, apps, lists and
		// limits.
		Fixture.start();
		// Answers balance queries on the port of ubs.url, and stopUbs frees that port.
		ubs = new UbsServer();
	}

	@AfterAll
	static void stopUbs() {
		ubs.stop();
	}

	@Test
	void authorizesAWellSignedRequest() {
		assertEquals("000000", call(signed(sid)).getErrorCode());
	}

	@Test
	void answersForEachCalleeNumber() {
		// Two callees are sent comma-separated, and numberResult answers each one with its own
		// errorCode.
		ServiceResponse response = call(signed(sid, "svrType", "3", "content", "hello", "aCallee", "13800000001,13800000002"));

		Map<?, ?> numbers = (Map<?, ?>) response.getOtherMap().get("numberResult");
		assertEquals("000000", ((Map<?, ?>) numbers.get("13800000001")).get("errorCode"));
		assertEquals("000000", ((Map<?, ?>) numbers.get("13800000002")).get("errorCode"));
	}

	@Test
	void checksTheRequestFields() {
		// Each call spoils one field: an empty ip gives 200000, type 11 gives 200001, an empty
		// appId gives 102100, an empty uniqueId gives 200003, and type 3 without content gives
		// 200004.
		assertEquals("200000", call(signed(sid, "ip", "")).getErrorCode());
		assertEquals("200001", call(signed(sid, "svrType", "11")).getErrorCode());
		assertEquals("102100", call(signed(sid, "appId", "")).getErrorCode());
		assertEquals("200003", call(signed(sid, "uniqueId", "")).getErrorCode());
		assertEquals("200004", call(signed(sid, "svrType", "3")).getErrorCode());
	}

	@Test
	void checksTheAuthorizationAndSig() {
		// A well-formed auth whose stamp is long past, so it reaches the expiry check rather than
		// the decode checks.
		String expired = Base64.getEncoder().encodeToString((sid + ":20200101000000").getBytes(StandardCharsets.UTF_8));

		// '%%%' is not Base64. The replaced sid no longer matches the sid inside auth, which gives
		// 101113, and a sig of "0" fails the digest comparison.
		assertEquals("101100", call(signed(sid, "auth", "")).getErrorCode());
		assertEquals("101101", call(signed(sid, "auth", "%%%")).getErrorCode());
		assertEquals("101113", call(signed(sid, "sid", Fixture.newId())).getErrorCode());
		assertEquals("101106", call(signed(sid, "auth", expired)).getErrorCode());
		assertEquals("101115", call(signed(sid, "sig", "0")).getErrorCode());
	}

	@Test
	void refusesProtectedNumbersAndIpsOffTheWhiteList() {
		assertEquals("100009", call(signed(sid, "aCallee", PROTECTED)).getErrorCode());
		assertEquals("100005", call(signed(sid, "ip", "127.0.0.3")).getErrorCode());
	}

	@Test
	void checksTheAccountAndTheApp() {
		// This account was inserted after start, so it is absent from the cache and must come from
		// the database. The next assert shows that the service then writes it to the Redis hash
		// auth_main:<sid>.
		String onlyInDatabase = account(1);
		assertEquals("000000", call(signed(onlyInDatabase)).getErrorCode());
		assertEquals(Fixture.TOKEN, RedisOpClient.hgetAll("auth_main:" + onlyInDatabase).get("token"));
		DB.update("DELETE FROM account WHERE sid = ?", onlyInDatabase);
		// With the database row deleted, the call still passes on that Redis hash.
		assertEquals("000000", call(signed(onlyInDatabase)).getErrorCode());

		assertEquals("101108", call(signed(closed)).getErrorCode());
		assertEquals("101109", call(signed(inactive)).getErrorCode());
		assertEquals("101111", call(signed(Fixture.newId())).getErrorCode());
		assertEquals("102102", call(signed(sid, "appId", Fixture.newId())).getErrorCode());
		// closed's app belongs to closed rather than to sid, which gives 102105.
		assertEquals("102105", call(signed(sid, "appId", closed)).getErrorCode());
		assertEquals("102103", call(signed(sid, "appId", appNotInEffect)).getErrorCode());
	}

	@Test
	void checksThePrepaidBalance() {
		// A Redis balance of 0 gives 100001.
		RedisOpClient.setAndExpire("auth_balance:" + prepaid[0], "0", 60);
		assertEquals("100001", call(signed(prepaid[0], "isBalance", "1")).getErrorCode());
		assertEquals("100001", call(signed(prepaid[1], "isBalance", "1")).getErrorCode());
		ubs.setBalance(prepaid[2], 100);
		assertEquals("000000", call(signed(prepaid[2], "isBalance", "1")).getErrorCode());
		ubs.setBalance(prepaid[3], 100);
		// An app balance of 0 fails even though the account balance is 100.
		ubs.setAppBalance(prepaid[3], 0);
		assertEquals("100019", call(signed(prepaid[3], "isBalance", "1")).getErrorCode());
		// The postpaid model passes with no balance set at all.
		assertEquals("000000", call(signed(postpaid, "isBalance", "1")).getErrorCode());
	}

	@Test
	void limitsTheRequestsOfANumber() {
		// Reused unchanged, so both calls carry the callee 13800000003, which no other test uses.
		Map<String, String> voiceCode = signed(sid, "svrType", "4", "aCallee", "13800000003");
		assertEquals("000000", call(voiceCode).getErrorCode());

		// The second call exceeds the limit of one set in setup and gets 105122, both as the whole
		// answer and for the number.
		ServiceResponse response = call(voiceCode);
		assertEquals("105122", response.getErrorCode());
		Map<?, ?> numbers = (Map<?, ?>) response.getOtherMap().get("numberResult");
		assertEquals("105122", ((Map<?, ?>) numbers.get("13800000003")).get("errorCode"));
	}

}
