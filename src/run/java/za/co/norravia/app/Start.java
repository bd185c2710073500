/*
 * The app's start under its host: launches MainActivity under Robolectric (AppHost) and plays the
 * web app and the user from a file of JSON lines (-Dcalls=FILE), printing every answer. A line is
 * one of: {"call": method, "options": {...}} a plug-in call as native-bridge.js posts it;
 * {"page": {"id", "method", "args"}} a message from the open portal page on its SyncBridge port;
 * {"press": label} a dialog button; {"pin": digits} typed into the PIN field, then Continue;
 * {"fingerprint": true} the finger accepted; {"signin": [user, password]} the site's login page;
 * {"otherDevice": [user, password, role]} another phone taking the account's live app session;
 * {"site": "down"|"up"|"reset"} the site stand-in's controls; {"intercept": url} the open page
 * requesting a school-site file; {"legacyVault": {"pin", "items"}} what the app's earlier
 * version left in its PIN vault.
 */
package za.co.norravia.app;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.webkit.WebResourceResponse;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.out = System.out;
        List<String> pending = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            if (step.has("call")) {
                pending.add(host.post(step.getString("call"), step.optJSONObject("options")));
            } else if (step.has("page")) {
                System.out.println("page <- " + host.page(step.getJSONObject("page")));
            } else if (step.has("press")) {
                host.press(step.getString("press"));
            } else if (step.has("pin")) {
                CharSequence error = host.pin(step.getString("pin"));
                if (error != null) System.out.println("[PIN field] " + error);
            } else if (step.has("fingerprint")) {
                host.fingerprint();
            } else if (step.has("signin")) {
                System.out.println("signed in: " + AppHost.signIn(
                        step.getJSONArray("signin").getString(0), step.getJSONArray("signin").getString(1)));
            } else if (step.has("otherDevice")) {
                JSONArray other = step.getJSONArray("otherDevice");
                AppHost.otherDevice(other.getString(0), other.getString(1), other.getString(2));
            } else if (step.has("site")) {
                AppHost.site(step.getString("site"));
            } else if (step.has("intercept")) {
                WebResourceResponse response = host.intercept(step.getString("intercept"));
                System.out.println(response == null ? "intercept: left to the WebView"
                        : "intercept: " + response.getMimeType() + " " + response.getResponseHeaders()
                        + " " + AppHost.read(response.getData()).length + " bytes");
            } else if (step.has("legacyVault")) {
                JSONObject vault = step.getJSONObject("legacyVault");
                host.legacyVault(vault.getString("pin"), vault.getJSONArray("items"));
            }
            for (String id : new ArrayList<>(pending)) {
                JSONObject answer = host.answer(id);
                if (answer == null) break;
                pending.remove(id);
                System.out.println("SchoolPortal." + answer.getString("methodName") + " -> " + answer);
            }
        }
    }
}
