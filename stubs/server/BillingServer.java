// Replacement for the billing server (dev-billing.example/common/billing/): bill and verify check an
// order against the store's signature and issue a confirmkey; confirm takes each issued key once.
package server;

import com.android.vending.MarketBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class BillingServer implements HttpHandler {
	private final Set<Long> issued = new HashSet<Long>();
	private long lastKey = 0;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean confirm = path.endsWith("/confirm");
		if (!confirm && !path.endsWith("/bill") && !path.endsWith("/verify")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String answer;
		try {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			synchronized (this) {
				if (confirm) {
					if (!issued.remove(body.getLong("confirmkey")))
						throw new Exception("confirmkey not issued or already confirmed");
					answer = "{\"result\":0}";
				} else if (MarketBillingService.sign(body.getString("transaction")).equals(body.getString("signature"))) {
					issued.add(++lastKey);
					answer = "{\"result\":0,\"confirmkey\":" + lastKey + "}";
				} else
					throw new Exception("signature does not match the transaction");
			}
		} catch (Exception e) {
			answer = "{\"result\":" + (confirm ? 2 : 1) + ",\"errormsg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
