/*
 * Runs the library's gift card and payment requests through the app's Volley queue against the
 * test LoyaltyServer, then checks both the listener callbacks and the server's member records.
 * Each test first builds members with memberWithCard and saves one as the signed-in user, because
 * the requests act as that user. Each request is then handed to queue, which waits until its Reply
 * sees a success or an error. Gift and transfer tests also read the server's Member objects
 * afterwards to confirm whether money moved.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.GiftAGiftCardRequest;
import com.galberia.requests.HeartlandTokenRequest;
import com.galberia.requests.ListGiftCardsRequest;
import com.galberia.requests.PaymentNonceRequest;
import com.galberia.requests.TransferCardRequest;
import com.galberia.utilities.StatusCodeResult;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.LoyaltyServer;
import standin.Member;

/** The library's gift card and payment calls, queued as an SDK caller would, against the stand-in. */
public class GiftCardTest extends AppTestBase {

	@Test
	public void listsTheSignedInUsersGiftCards() {
		String email = memberWithCard(25);
		// The card is fetched before the request so its uuid and number can be matched against the
		// map keys the list request returns.
		Member.GiftCard card = server.getUser(email).giftCards.get(0);
		saveSignedInUser(email);
		Reply<List<Map<String, String>>> reply = new Reply<List<Map<String, String>>>();

		queue(new ListGiftCardsRequest<List<Map<String, String>>>(new TypeToken<List<Map<String, String>>>() {
		}.getType(), reply, reply, Request.Priority.HIGH, epoch()), reply);

		assertEquals(1, reply.value.size());
		assertEquals(card.uuid, reply.value.get(0).get("uuid"));
		assertEquals(card.cardNumber, reply.value.get(0).get("card_number"));
		// The balance comes back as a string with two decimals, so a stored 25.0 reads "25.00".
		assertEquals("25.00", reply.value.get(0).get("balance"));
	}

	@Test
	public void giftingACardGivesTheStatusAndBodyAndTheOtherMemberHoldsIt() {
		String from = memberWithCard(25);
		String to = memberWithCard(5);
		saveSignedInUser(from);
		Reply<StatusCodeResult> unpaid = new Reply<StatusCodeResult>();
		// The first attempt uses a token the server has not marked paid, so it must fail with the
		// decline message before markPaid is called.
		queue(new GiftAGiftCardRequest(GalberiaApplication.getAppliation(), to, "supt_token_1", "20", "visa",
				"Gift Giver", "12/30", "2", unpaid, unpaid, epoch()), unpaid);
		assertEquals("Your payment method was declined.", new CustomVolleyError(unpaid.error).getErrorMessage());
		markPaid("supt_token_1");
		Reply<StatusCodeResult> reply = new Reply<StatusCodeResult>();

		// The same arguments are sent again, so only the paid mark differs between the declined
		// call and this one.
		queue(new GiftAGiftCardRequest(GalberiaApplication.getAppliation(), to, "supt_token_1", "20", "visa",
				"Gift Giver", "12/30", "2", reply, reply, epoch()), reply);

		assertEquals(201, reply.value.statusCode);
		assertEquals("A $20.00 gift card has been sent to " + to + ".", message(reply.value.body));
		List<Member.GiftCard> cards = server.getUser(to).giftCards;
		// The recipient was created holding its own 5.00 card, so the gifted card is the second
		// entry, at index 1.
		assertEquals(2, cards.size());
		assertEquals(20.0, cards.get(1).balance, 0.001);
		assertEquals("2", cards.get(1).designId);
		assertEquals(from, cards.get(1).fromEmail);
	}

	@Test
	public void transferringPartOfACardMovesThatAmountToTheOtherMember() {
		String from = memberWithCard(25);
		String to = memberWithCard(5);
		Member.GiftCard card = server.getUser(from).giftCards.get(0);
		saveSignedInUser(from);
		Reply<String> reply = new Reply<String>();

		// The passcode "1234" matches the one memberWithCard sets, and false asks for a partial
		// transfer of the given amount.
		queue(new TransferCardRequest(card.uuid, to, "7.50", "1234", false, reply, reply, epoch()), reply);

		assertEquals("$7.50 has been sent to " + to + ".", message(reply.value));
		// card is the server's own GiftCard object, so its balance shows the server's change
		// without reloading: 25 - 7.50 = 17.50.
		assertEquals(17.5, card.balance, 0.001);
		assertEquals(7.5, server.getUser(to).giftCards.get(1).balance, 0.001);
		assertEquals(from, server.getUser(to).giftCards.get(1).fromEmail);
	}

	@Test
	public void paymentNonceAndCardTokenAreDeclinedWithTheServersMessage() {
		saveSignedInUser(memberWithCard(0));
		launch(launcherIntent()); // the splash loads the card, whose payment credential signs the token call
		Reply<JsonObject> nonce = new Reply<JsonObject>();
		Reply<JSONObject> token = new Reply<JSONObject>();

		queue(new PaymentNonceRequest<JsonObject>(GalberiaApplication.getAppliation(), "nonce-from-the-card-form",
				"1", JsonObject.class, nonce, nonce, Request.Priority.HIGH, epoch()), nonce);
		queue(new HeartlandTokenRequest(cardForm("4111111111111111"), null, token, token), token);

		assertNull(nonce.value);
		assertEquals(422, nonce.error.networkResponse.statusCode);
		assertEquals("Your payment method was declined.", new CustomVolleyError(nonce.error).getErrorMessage());
		assertNull(token.value);
		assertEquals(400, token.error.networkResponse.statusCode);
		assertEquals("The card was declined.", new CustomVolleyError(token.error).getErrorMessage());
	}

	@Test
	public void refusedGiftsAndTransfersReachTheErrorListenerAndMoveNothing() {
		String from = memberWithCard(25);
		String to = memberWithCard(5);
		Member.GiftCard card = server.getUser(from).giftCards.get(0);
		saveSignedInUser(from);
		Reply<StatusCodeResult> gift = new Reply<StatusCodeResult>();
		Reply<String> transfer = new Reply<String>();

		queue(new GiftAGiftCardRequest(GalberiaApplication.getAppliation(), "nobody@example.com", "supt_token_1",
				"20", "visa", "Gift Giver", "12/30", "2", gift, gift, epoch()), gift);
		// "9999" differs from the member's passcode "1234", so the server refuses the transfer.
		queue(new TransferCardRequest(card.uuid, to, "5", "9999", false, transfer, transfer, epoch()), transfer);

		assertNull(gift.value);
		assertEquals(404, gift.error.networkResponse.statusCode);
		assertEquals("There is no other member with that e-mail address.", new CustomVolleyError(gift.error).getErrorMessage());
		assertNull(transfer.value);
		assertEquals("The passcode is incorrect.", new CustomVolleyError(transfer.error).getErrorMessage());
		// Both refusals leave the sender's card at 25 and the recipient with only its starting
		// card.
		assertEquals(25.0, card.balance, 0.001);
		assertEquals(1, server.getUser(to).giftCards.size());
	}

	@Test
	public void aFullTransferSendsTheWholeBalanceWhateverTheAmount() {
		String from = memberWithCard(25);
		String to = memberWithCard(5);
		Member.GiftCard card = server.getUser(from).giftCards.get(0);
		saveSignedInUser(from);
		Reply<String> reply = new Reply<String>();

		// With the full flag true the amount "1" is ignored, and the whole 25.00 moves, leaving
		// the sender's card at 0.
		queue(new TransferCardRequest(card.uuid, to, "1", "1234", true, reply, reply, epoch()), reply);

		assertEquals("$25.00 has been sent to " + to + ".", message(reply.value));
		assertEquals(0.0, card.balance, 0.001);
		assertEquals(25.0, server.getUser(to).giftCards.get(1).balance, 0.001);
	}

	/** A new member with passcode 1234 holding one gift card of the given balance. */
	private static String memberWithCard(final double balance) {
		// The nanoTime suffix keeps each member's email unique, so tests adding members to the
		// same server do not collide.
		final String email = "gift" + System.nanoTime() + "@example.com";
		final Member m = server.addUser(email, "Password1", "Gina", "Gift", 0);
		// The passcode and card are set inside server.withLock rather than on the member directly.
		server.withLock(new Runnable() {
			public void run() {
				m.passcode = "1234";
				Member.GiftCard card = new Member.GiftCard();
				// The uuid is derived from the email's hash, so it differs whenever the email
				// does.
				card.uuid = "gc-" + email.hashCode();
				// The card number is a fixed prefix followed by the first 8 digits of the current
				// nanoTime.
				card.cardNumber = "60064900" + String.valueOf(System.nanoTime()).substring(0, 8);
				card.balance = balance;
				card.designId = "1";
				card.createdAt = System.currentTimeMillis();
				m.giftCards.add(card);
			}
		});
		return email;
	}

	/** Queues the request on the app's Volley queue and idles the main looper until it has an answer. */
	private static void queue(Request<?> request, final Reply<?> reply) {
		// Requests go on the same queue the app uses, so its headers and delivery apply as they
		// would for a real caller.
		MyVolley.getRequestQueue().add(request);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// done is set by both listener methods, so a failure ends the wait just as a
				// success does.
				return reply.done;
			}
		});
	}

	private static String epoch() {
		// Passes the current time in milliseconds as a decimal string, the form these requests
		// take as their last argument.
		return String.valueOf(System.currentTimeMillis());
	}

	private static String message(String body) throws RuntimeException {
		try {
			// A body that is not JSON, or that lacks "message", becomes an AssertionError carrying
			// the raw body, so a failed test shows what the server sent.
			return new JSONObject(body).getString("message");
		} catch (Exception e) {
			throw new AssertionError(body);
		}
	}

	/** The billing stand-in declines every token; this test, and only it, marks one as paid. */
	@SuppressWarnings("unchecked")
	private static void markPaid(String token) {
		try {
			// paidTokens is a private field of LoyaltyServer, reached by reflection and cast to a
			// set of strings; adding the token makes later payments with it succeed.
			java.lang.reflect.Field paid = LoyaltyServer.class.getDeclaredField("paidTokens");
			paid.setAccessible(true);
			((java.util.Set<String>) paid.get(server)).add(token);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The card details a payment form would hand the card token call. */
	private static JSONObject cardForm(String number) {
		try {
			// Builds the nested form the token call reads, {object, token_type, card: {number,
			// cvc, exp_month, exp_year}}, and turns JSON errors into an AssertionError.
			JSONObject card = new JSONObject().put("number", number).put("cvc", "123").put("exp_month", "12")
					.put("exp_year", "2030");
			return new JSONObject().put("object", "token").put("token_type", "supt").put("card", card);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Serves as both listener and error listener for one request. After an error, value stays null
	 * and error holds the VolleyError; after a success, error stays null.
	 */
	private static class Reply<T> implements Response.Listener<T>, Response.ErrorListener {
		T value;
		VolleyError error;
		boolean done;

		@Override
		public void onResponse(T response) {
			value = response;
			done = true;
		}

		@Override
		public void onErrorResponse(VolleyError e) {
			error = e;
			done = true;
		}
	}
}
